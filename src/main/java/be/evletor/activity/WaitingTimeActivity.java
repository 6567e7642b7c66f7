/*
 * Shows arrival information for one line at one stop as two swipeable pages, live waiting times
 * and the timetable, and offers map, street view, nearby stops, favorite and Foursquare actions
 * for that stop. onCreate fills the stop, line, itinerary, mode and destination fields from the
 * first source that applies: saved state, a scanned http link, intent extras, or the beamer. It
 * then builds the pager, whose fragments copy those fields. The waiting-time fragment reports back
 * through setMetadataFromWaitingTimes, which supplies the stop position the menu actions need, and
 * through the request counter that drives the title bar spinner. The same fields are saved across
 * recreation and sent out as an intent URI over Beam.
 */
package be.evletor.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import be.evletor.R;
import be.evletor.application.STIBApplication;
import be.evletor.beam.BeamerFactory;
import be.evletor.beam.IBeamableActivity;
import be.evletor.beam.IBeamer;
import be.evletor.fragment.ScheduleFragment;
import be.evletor.fragment.WaitingTimeFragment;
import be.evletor.model.Position;
import be.evletor.model.WaitingTimes;
import be.evletor.provider.DataHelper;
import be.evletor.util.AlertDialogFactory;
import be.evletor.util.HistoryFavoriteUtil;
import be.evletor.util.Log;
import be.evletor.util.Util;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.viewpagerindicator.TitlePageIndicator;

import java.net.URLEncoder;
import java.util.ArrayList;

public class WaitingTimeActivity extends SherlockFragmentActivity implements IBeamableActivity {
	/**
	 * Keys used both for intent extras and for the saved-state bundle; getMessage writes them as
	 * extras and handleReceivedBeamMessage reads three of them back with an "S." prefix.
	 */
	public static final String ITINERARY = "be.evletor.ITINERARY";
	public static final String HALTNUMBER = "be.evletor.HALTNUMBER";
	public static final String HALTNAME = "be.evletor.HALTNAME";
	public static final String LINENUMBER = "be.evletor.LINENUMBER";
	public static final String MODE = "be.evletor.MODE";
	public static final String DESTINATION = "be.evletor.DESTINATION";
	public static final String REALTIME = "realtime";
	public static final String SCHEDULE = "schedule";
	
	/**
	 * Menu item ids; MENU_FAVORITE is also used as the position index when fetching the favorite
	 * item, so the add order in onCreateOptionsMenu must match these values.
	 */
	public static final int MENU_RELOAD = 0;
	public static final int MENU_MAP = 1;
	public static final int MENU_NEARBY = 2;
	public static final int MENU_STREETVIEW = 3;
	public static final int MENU_FAVORITE = 4;
	public static final int MENU_SHARE = 5;
	public static final int MENU_FOURSQUARE = 6;
	
	private WaitingTimeFragment mWaitingTimeFragment;
	private TextView mTextViewMessage;
	private String mIti;
	private String mHaltNumber;
	private String mHaltName;
	private String mLineNumber;
	private String mMode;
	private String mDestination;
	/**
	 * Number of requests in flight, raised and lowered through incrementRequestCounter and
	 * decrementRequestCounter.
	 */
	private int mRequestCounter = 0;
	/**
	 * Set only in setMetadataFromWaitingTimes; while it is null the map, street view and nearby
	 * actions show the no-position dialog instead.
	 */
	private Position mPosition;
	protected boolean isFavorite = false;
	/**
	 * Kept so toggleFavorite can swap the icon without rebuilding the menu.
	 */
	private MenuItem mMenuItemFavorite;
	
	private IBeamer mBeamer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise Android throws.
		requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
		
		// Screen Wake Lock
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.activity_waitingtime);

		// On devices without Beam mBeamer stays null, which skips the Beam branch below.
		try {
			mBeamer = BeamerFactory.registerActivityForBeam(this);
		} catch (BeamerFactory.BeamNotSupportedException e) {
			Log.v(this.getClass().getName(), "Beam not supported on this device.");			
		}
		
		Uri uri = this.getIntent().getData();
		
		// Saved state is checked first so a recreated screen keeps the stop it showed, even though
		// the launching intent is still attached.
		if (savedInstanceState != null) {
            mIti= savedInstanceState.getString(ITINERARY);
            mHaltNumber = savedInstanceState.getString(HALTNUMBER);
            mHaltName = savedInstanceState.getString(HALTNAME);
            mLineNumber = savedInstanceState.getString(LINENUMBER);
            mMode = savedInstanceState.getString(MODE);
            mDestination = savedInstanceState.getString(DESTINATION);
            Log.v(getClass().getName(), "Iti: " + mIti);
        } else if (uri != null && uri.toString().startsWith("http")) {
			mIti = uri.getQueryParameter("iti");
			mHaltNumber = uri.getQueryParameter("stop");
			mLineNumber = uri.getQueryParameter("line");
			mDestination=DataHelper.getLineDestinationFromNumberAndIti(mLineNumber, mIti);
			mMode = DataHelper.getLineModeFromNumber(mLineNumber);
			STIBApplication.getInstance().track("QR", "Scanned", null, 1);
		} else if (getIntent().hasExtra(ITINERARY)) {
        	mIti = getIntent().getStringExtra(ITINERARY);
            mHaltNumber = this.getIntent().getStringExtra(HALTNUMBER);
            mHaltName = this.getIntent().getStringExtra(HALTNAME);
            mLineNumber = this.getIntent().getStringExtra(LINENUMBER);
            mMode = this.getIntent().getStringExtra(MODE);
            mDestination = this.getIntent().getStringExtra(DESTINATION);
        } 
		else if (mBeamer != null) {
			mBeamer.checkAndHandleIntent(this.getIntent());
		}
		
		// The adapter copies the fields into its fragments when constructed, so every source above
		// must have run first.
		ViewPager pager = (ViewPager) findViewById(R.id.viewPagerMain);  
		pager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager()));  
		pager.setDrawingCacheEnabled(true);
		
		TitlePageIndicator titleIndicator = (TitlePageIndicator)findViewById(R.id.viewPagerIndicatorTitles);

		titleIndicator.setViewPager(pager);
		
		mTextViewMessage = (TextView) findViewById(R.id.textViewMessage);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Read once here; the menu built later uses it to pick the favorite title and icon.
		isFavorite= HistoryFavoriteUtil.isFavorite(this, mHaltNumber, mIti,mLineNumber);
		setTitle("");
	}
	
	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		Log.v(getClass().getName(), "onSaveInstanceState");
		
		bundle.putString(ITINERARY, mIti);
        bundle.putString(HALTNUMBER, mHaltNumber);
        bundle.putString(HALTNAME, mHaltName);
        bundle.putString(LINENUMBER, mLineNumber);
        bundle.putString(MODE, mMode);
        bundle.putString(DESTINATION, mDestination);
	}
	
	/**
	 * Empty or blank text hides the message view instead of showing an empty bar; for example "  "
	 * trims to length 0 and hides it.
	 */
	public void setMessage(String message) {
		if (message == null || message.trim().length() == 0) {
			mTextViewMessage.setVisibility(View.GONE);
		} else {
			mTextViewMessage.setVisibility(View.VISIBLE);
			mTextViewMessage.setText(message);
		}
	}
	
	/**
	 * Called with fresh waiting times; keeps the position for the menu actions and, when a line is
	 * known, records the stop in history with type "h", taking the stop name from the response.
	 * Coordinates are stored as strings and parsed here, with null passed for any missing one.
	 */
	public void setMetadataFromWaitingTimes(WaitingTimes wt) {
		mPosition = wt.position;
		if (mLineNumber != null) {
			mHaltName = wt.stopname;
			HistoryFavoriteUtil.addBookmarkLine(this, mLineNumber, mIti,mMode, mHaltNumber,mHaltName, mDestination, "h", 
					wt.position!=null && wt.position.latitude!=null ? Double.parseDouble(wt.position.latitude) : null, 
					wt.position!=null && wt.position.longitude!=null ? Double.parseDouble(wt.position.longitude) : null);
		}		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items handled here return true, except favorite, nearby and unknown items, whose result
		// comes from the superclass.
		boolean handled = true;
		if (item.getItemId() == android.R.id.home) {
			// Up opens the line screen for the same line and direction instead of going back, and
			// finish removes this screen from the stack.
			Intent intent =new Intent(this, LineActivity.class);
			intent.putExtra("direction",mIti);
			intent.putExtra("line", mLineNumber);
			intent.putExtra("mode", mMode);
			intent.putExtra("destination", mDestination);
			startActivity(intent);
			finish();
		}
		else if (item.getItemId() == MENU_STREETVIEW) {
			if (mPosition != null && mPosition.latitude != null) {					
				// For a stop at 50.84, 4.35 this builds google.streetview:cbll=50.84,4.35.
				String geo = "google.streetview:cbll="+mPosition.latitude+","+mPosition.longitude;
				Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(geo));
				startActivity(mapIntent);
			}			
			else {		
				// The no-position dialog is shown whenever the stop has no latitude yet, here and for
				// map and nearby.
				AlertDialogFactory.buildDialog(AlertDialogFactory.DIALOG_NO_STOP_POSITION_AVAILABLE, null).show(getSupportFragmentManager(), "dialog");
			}
		}
		else if (item.getItemId() == MENU_MAP) {
			if (mPosition != null && mPosition.latitude != null) {					
				// The q coordinates place the marker and z=10 sets the zoom level.
				Intent intent = new Intent(Intent.ACTION_VIEW, 
					Uri.parse("geo:0,0?q="+mPosition.latitude+","+mPosition.longitude+"&z=10"));
				startActivity(intent);
			}
			else {		
				AlertDialogFactory.buildDialog(AlertDialogFactory.DIALOG_NO_STOP_POSITION_AVAILABLE, null).show(getSupportFragmentManager(), "dialog");
			}
		}
		else if (item.getItemId() == MENU_RELOAD) {
			// mWaitingTimeFragment is the page the adapter shows: the one it built, or after a
			// rotation the one the fragment manager restored.
			mWaitingTimeFragment.refresh();
		}
		else if (item.getItemId() == MENU_FAVORITE) {
			toggleFavorite();
			handled = super.onOptionsItemSelected(item);
		}
		else if (item.getItemId() == MENU_NEARBY) {
			if (mPosition != null && mPosition.latitude != null) {
				// Coordinates are parsed from the stored strings and sent as doubles, together
				// with a true nearby_stops flag.
				Intent i = new Intent(this, ClosestStopsActivity.class);
				i.putExtra("be.evletor.extra.nearby_stops", true);
				i.putExtra("be.evletor.extra.latitude", Double.parseDouble(mPosition.latitude));
				i.putExtra("be.evletor.extra.longitude", Double.parseDouble(mPosition.longitude));
				startActivity(i);					
			}
			else {				
				AlertDialogFactory.buildDialog(AlertDialogFactory.DIALOG_NO_STOP_POSITION_AVAILABLE, null).show(getSupportFragmentManager(), "dialog");
			}
			handled = super.onOptionsItemSelected(item);
		}
		else if (item.getItemId() == MENU_FOURSQUARE) {
			Intent intent = new Intent(Intent.ACTION_VIEW) ; 
			// The search text is the stop name followed by " STIB", URL-encoded, so a name "Gare
			// du Midi" is sent as Gare+du+Midi+STIB.
			intent.setData(Uri.parse("http://m.foursquare.com/search?q="+URLEncoder.encode(this.mHaltName+" STIB")));  
			startActivity(intent);
		}
		else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Items are added in id order 0 to 4, so menu.getItem(MENU_FAVORITE) below returns the
		// favorite item at index 4.
		menu.add(0, MENU_RELOAD, 0, R.string.refresh);
		menu.add(0, MENU_MAP, 0, R.string.map);
		menu.add(0, MENU_NEARBY, 0,R.string.nearby_stops).setIcon(R.drawable.ic_menu_nearby).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(0, MENU_STREETVIEW, 0, R.string.streetview).setIcon(R.drawable.ic_menu_streetview).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// Title and icon reflect the favorite state read in onCreate or last set by
		// toggleFavorite.
		if (isFavorite)
			menu.add(0, MENU_FAVORITE, 0, R.string.unmarkfavorite).setIcon(R.drawable.ic_menu_bookmark_active).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		else
			menu.add(0, MENU_FAVORITE, 0, R.string.markfavorite).setIcon(R.drawable.ic_menu_bookmark_inactive).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);		
		mMenuItemFavorite = menu.getItem(MENU_FAVORITE);
		
		// Foursquare is added after the favorite item so it does not shift that item's index.
		if (STIBApplication.getInstance().isFoursquareEnabled()) {
			menu.add(0, MENU_FOURSQUARE, 0,"Foursquare").setIcon(R.drawable.ic_menu_foursquare).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Flips the favorite state. It either removes the bookmark of type "f" or adds one with the
	 * current name and position, then updates the flag and the icon. It is only reached from the
	 * menu, so mMenuItemFavorite is already set.
	 */
	private void toggleFavorite() {
		if (isFavorite) {
			HistoryFavoriteUtil.deleteFromBookmarks(this, mHaltNumber, mIti, mLineNumber, "f");
			Util.ShowToast(this, getString(R.string.stopremovedfromfavorites));
		}
		else {
			HistoryFavoriteUtil.addBookmarkLine(this, mLineNumber, mIti,mMode, mHaltNumber,mHaltName, mDestination, "f", 
					mPosition!=null && mPosition.latitude!=null ? Double.parseDouble(mPosition.latitude) : null, 
					mPosition!=null && mPosition.longitude!=null ? Double.parseDouble(mPosition.longitude) : null);
			Util.ShowToast(this, getString(R.string.stopaddedtofavorites));
		}
		isFavorite = !isFavorite;
		mMenuItemFavorite.setIcon(isFavorite ? R.drawable.ic_menu_bookmark_active : R.drawable.ic_menu_bookmark_inactive);
	}
	
	/**
	 * Two fixed pages, real-time at position 0 and schedule at position 1, both built from the
	 * activity fields at construction time.
	 */
	public class ViewPagerAdapter extends FragmentPagerAdapter {

        private ArrayList<Fragment> fragments;

        public ViewPagerAdapter(FragmentManager fm){
            super(fm);

            // Also stored in the activity field so the reload item can reach this page.
            mWaitingTimeFragment = new WaitingTimeFragment();
            mWaitingTimeFragment.setIti(mIti);
            mWaitingTimeFragment.setHaltName(mHaltName);
            mWaitingTimeFragment.setHaltNumber(mHaltNumber);
            mWaitingTimeFragment.setLineNumber(mLineNumber);
            mWaitingTimeFragment.setMode(mMode);
            mWaitingTimeFragment.setDestination(mDestination);
            
            ScheduleFragment sf = new ScheduleFragment();
            sf.setIti(mIti);
            sf.setHaltName(mHaltName);
            sf.setHaltNumber(mHaltNumber);
            sf.setLineNumber(mLineNumber);
            sf.setMode(mMode);
            sf.setDestination(mDestination);
            
            fragments = new ArrayList<Fragment>();
            fragments.add(mWaitingTimeFragment);
            fragments.add(sf);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The cast holds because page 0 is always a WaitingTimeFragment.
            Object fragment = super.instantiateItem(container, position);
            if (position == 0)
                mWaitingTimeFragment = (WaitingTimeFragment) fragment;
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions beyond 1 get no title.
            return (position == 0) ? getString(R.string.realtime) :  (position == 1) ? getString(R.string.schedules) : null;
        }

    }

	@Override
	public String getMessage() {
		// Beam sends this screen's stop, line and itinerary as extras, however it was opened, so the
		// receiver rebuilds the same stop.
		return new Intent(this, WaitingTimeActivity.class).putExtra(ITINERARY, mIti).putExtra(HALTNUMBER, mHaltNumber)
				.putExtra(HALTNAME, mHaltName).putExtra(LINENUMBER, mLineNumber).putExtra(MODE, mMode)
				.putExtra(DESTINATION, mDestination).toUri(0);
	}

	@Override
	public String getMimeType() {
		// Paired with getMessage as the type of the outgoing Beam message.
		return "application/be.evletor";
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void handleReceivedBeamMessage(String message) {
		Log.v(getClass().getName(), "Beam message: " +message);
		String newMessage = message.replace("/", "?").replace("#Intent", "http://").replace(";", "&");
		Uri uri = Uri.parse(newMessage);
		Log.v(getClass().getName(), "Beam uri: " +newMessage);
		
		for(String key : uri.getQueryParameterNames()) {
			Log.v(getClass().getName(), "Beam key name : " +key);
		}
		
		// Extras written by toUri carry the prefix "S." for strings, so each key is read as "S."
		// plus the constant; destination and mode are then looked up from line and itinerary, as
		// in the scanned-link path.
		mIti = uri.getQueryParameter("S."+ITINERARY);
		mHaltNumber = uri.getQueryParameter("S."+HALTNUMBER);
		mLineNumber = uri.getQueryParameter("S."+LINENUMBER);
		mDestination=DataHelper.getLineDestinationFromNumberAndIti(mLineNumber, mIti);
		mMode = DataHelper.getLineModeFromNumber(mLineNumber);
		Log.v(getClass().getName(), "From Beam // Iti: " + mIti + " HaltNumber: " + mHaltNumber + " Line number: " +mLineNumber);
	}
	
	/**
	 * Each increment must be matched by a decrement; the spinner shows while the count is nonzero,
	 * so two starts and one finish leave 1 and keep it visible.
	 */
	public void incrementRequestCounter() {
		mRequestCounter++;
		updateProgressbar();
	}
	
	public void decrementRequestCounter() {
		mRequestCounter--;
		updateProgressbar();
	}
	
	private void updateProgressbar() {
		setSupportProgressBarIndeterminateVisibility(mRequestCounter != 0);
	}
}
