/*
 * Main tabbed screen: it builds one tab per transport group chosen by the group-mode setting, then
 * favorites, closest stops and, for French or Dutch locales, news. onCreate asks the background
 * service to fetch the latest message and the lines, and the receiver gets their completion
 * broadcasts to show an error dialog or the new message. Location updates run only while the
 * activity is resumed and stop after the first fix, which makes the provider recompute favorite
 * distances. Every dialog is opened by id through showDialog and built once in onCreateDialog.
 */
package be.evletor.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import be.evletor.R;
import be.evletor.activity.modes.TramActivity;
import be.evletor.activity.v2.BusFragmentActivity;
import be.evletor.activity.v2.MetroFragmentActivity;
import be.evletor.activity.v2.NoctisFragmentActivity;
import be.evletor.application.STIBApplication;
import be.evletor.listeners.STIBLocationListener;
import be.evletor.provider.STIBProvider;
import be.evletor.service.STIBService;
import be.evletor.util.GeoLocalizable;
import be.evletor.util.Log;

public class HomeScreen extends TabActivity implements GeoLocalizable {	
	public static final int RENDER_BOOKMARKS				= 25331;

	public static final String TAB_NOCTIS = "noctis";
	public static final String TAB_METRO = "metro";
	public static final String TAB_BUS = "bus";
	public static final String TAB_TRAM = "tram";
	public static final String TAB_FAVORITES = "favorites";
	public static final String TAB_CLOSEST = "closest";
	public static final String TAB_INFO = "info";

	protected int currentView=0;
	public static int SCREEN_HOME=0;
	public static int SCREEN_ITINERARY=1;

	protected static final int DIALOG_DESTINATION 			= 90000;

	protected static final int MENU_CLOSEST				= 0;
	protected static final int MENU_BOOKMARKS				= 6;
	protected static final int MENU_HISTORY					= 2;
	protected static final int MENU_SETTINGS				= 4;
	protected static final int MENU_SETTINGS_2				= 7;
	protected static final int MENU_FAVORITES				= 3;
	protected static final int MENU_ABOUT					= 8;
	protected static final int MENU_SEARCH					= 9;

	public static final int DIALOG_ABOUT 	  				= 7777;
	public static final int DIALOG_DISCLAIMER 				= 7676;

	public static final int DIALOG_GENERAL_MESSAGE 			= 7778;
	/**
	 * Value of Message.arg1 that makes the handler open the IO error dialog;
	 * ERROR_DIALOG_DUE_TO_IO is the dialog id that it shows.
	 */
	public static final int IO_EXCEPTION = 25301;
	public static final int ERROR_DIALOG_DUE_TO_IO = 25302;

	protected String[] destinationsForDialog;
	protected Dialog dialog;
	/**
	 * The field initializer runs when the object is built, so ctx is simply this activity; it is
	 * used for the inflater and the menu intents.
	 */
	public Context ctx = HomeScreen.this;
	
	protected EditText line;
	protected EditText mode;
	protected EditText direction;
	protected boolean isPaused = false;
	protected boolean isQuitting = false;

	/**
	 * Set in onCreate; enableLocation and disableLocation dereference lm and ll, so they need
	 * onCreate to have run first.
	 */
	protected LocationManager lm = null;
	protected STIBLocationListener ll = null;

	protected LayoutInflater inflater = null;

	/**
	 * GeoLocalizable callback; the listener built in onCreate is given this activity, and after
	 * one fix updates are removed until the next onResume requests them again.
	 */
	public void locationSet(double latitude, double longitude )
	{
		getContentResolver().update(STIBProvider.URI_UPDATE_FAVORITES_DISTANCES, null, null, null);
		
		disableLocation();
	}

	protected boolean isProgressDialogShown=false;

	/**
	 * Handles error messages
	 */
	protected Handler handler = new Handler(){
		// Only a message whose arg1 is IO_EXCEPTION does anything, and the isFinishing check keeps
		// a closing activity from opening a dialog.
		@Override
		public void handleMessage(Message msg)
		{	
			Log.v(getClass().getName(), msg.toString());
			if (msg!=null)
			{
				if(msg.arg1==IO_EXCEPTION)
				{
					if(!isFinishing())
					{
						showDialog(ERROR_DIALOG_DUE_TO_IO);
					}
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.main);
		STIBApplication.getInstance().track("/home");

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears any status-bar notification posted under id 253 once the home screen opens.
		notificationManager.cancel(253);

		// Shows the stored message at once if it is new; the receiver checks again after the fetch
		// started below has finished.
		checkMessage();
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		ll = new STIBLocationListener(this);

		if (!STIBApplication.getInstance().isEulaAccepted()) {
			showDialog(DIALOG_DISCLAIMER);
		}

		final TabHost tabHost = getTabHost();

		// Trace of the tabs: GROUP_MODE_ALL gives one lines tab with mode "ALL" and no tram, metro
		// or Noctis tab; GROUP_MODE_SIMILAR gives a bus tab with "BN" plus tram and metro; any
		// other value gives "B" plus tram and metro, and only GROUP_MODE_EXACT also adds Noctis.
		int groupModes = STIBApplication.getInstance().getGroupModes();
		
		// Tabs for the Bus, Tram and Metro
		Intent busIntent = new Intent(this, BusFragmentActivity.class);
		Drawable drawable = getResources().getDrawable(R.drawable.ic_bus);
		String busLabel = getString(R.string.bus);

		if(groupModes==STIBApplication.GROUP_MODE_ALL) {
			busIntent.putExtra("be.evletor.MODE", "ALL");
			drawable = getResources().getDrawable(R.drawable.ic_stib);
			busLabel = getString(R.string.lignes);
		} else if(groupModes==STIBApplication.GROUP_MODE_SIMILAR) {
			busIntent.putExtra("be.evletor.MODE", "BN");
		} else {
			busIntent.putExtra("be.evletor.MODE", "B");
		}
		// Tab order follows the addTab calls: lines or bus first, then tram, metro, Noctis,
		// favorites, closest, and news last.
		tabHost.addTab(tabHost.newTabSpec(TAB_BUS).setIndicator(busLabel,
				drawable)
				.setContent(busIntent));

		if(groupModes!=STIBApplication.GROUP_MODE_ALL)
		{
			Intent tramIntent = new Intent(this, TramActivity.class);
			tramIntent.putExtra("be.evletor.MODE", "T");
			tabHost.addTab(tabHost.newTabSpec(TAB_TRAM).setIndicator(getString(R.string.tram),
					getResources().getDrawable(R.drawable.ic_tram))
					.setContent(tramIntent));

			Intent metroIntent = new Intent(this, MetroFragmentActivity.class);
			metroIntent.putExtra("be.evletor.MODE", "M");
			tabHost.addTab(tabHost.newTabSpec(TAB_METRO).setIndicator(getString(R.string.metro),
					getResources().getDrawable(R.drawable.ic_metro))
					.setContent(metroIntent));
		}

		if(groupModes==STIBApplication.GROUP_MODE_EXACT)
		{
			Intent noctisIntent = new Intent(this, NoctisFragmentActivity.class);
			noctisIntent.putExtra("be.evletor.MODE", "N");
			tabHost.addTab(tabHost.newTabSpec(TAB_NOCTIS).setIndicator("Noctis",
					getResources().getDrawable(R.drawable.ic_noctis))
					.setContent(noctisIntent));
		}

		Intent favoritesIntent = new Intent(this, BookmarkActivity.class);
		// "f" opens the favorites list; the history menu item opens the same activity with "h".
		favoritesIntent.putExtra("be.evletor.BOOKMARK_TYPE", "f");
		tabHost.addTab(tabHost.newTabSpec(TAB_FAVORITES)
				.setIndicator(getString(R.string.favorites),
						getResources().getDrawable(R.drawable.ic_tab_star))
						.setContent(favoritesIntent));

		Intent closestIntent = new Intent(this, ClosestStopsActivity.class);
		tabHost.addTab(tabHost.newTabSpec(TAB_CLOSEST)
				.setIndicator(getResources().getString(R.string.closest),
						getResources().getDrawable(R.drawable.ic_tab_geolocation))
						.setContent(closestIntent));
		
		// The message fetch runs with notify off because any new message is shown here as a
		// dialog; completion comes back through the broadcasts registered at the end of onCreate.
		Intent intent = new Intent(this, STIBService.class);
		intent.setAction("be.evletor.action.fetchmessage");
		intent.putExtra("be.evletor.extra.notify", false);
		startService(intent);
		
		intent = new Intent(this, STIBService.class);
		intent.setAction("be.evletor.action.fetchlines");
		startService(intent);

	    final String language = getResources().getConfiguration().locale.getLanguage(); 
	    // Any other language gets no news tab, so the tab count depends on the device locale.
	    if(language.equals("fr") || language.equals("nl"))
		{
			Intent newsIntent = new Intent(this, NewsListActivity.class);
			tabHost.addTab(tabHost.newTabSpec(TAB_INFO)
					.setIndicator(getString(R.string.info),
							getResources().getDrawable(R.drawable.ic_tab_news))
							.setContent(newsIntent));
		}
	    
		inflater = LayoutInflater.from(ctx);
		
		// One receiver is registered for two actions; the single unregisterReceiver call in
		// onDestroy removes both registrations.
		registerReceiver(receiver,
				new IntentFilter("be.evletor.action.fetchlinecompleted"));
		registerReceiver(receiver,
				new IntentFilter("be.evletor.action.fetchmessagecompleted"));
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {

			// Eula
			case DIALOG_DISCLAIMER:
	
				AlertDialog.Builder disclaimerBuilder = new AlertDialog.Builder(this);
				disclaimerBuilder.setTitle(getString(R.string.eula_title))
						.setMessage(getString(R.string.eula))
						.setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								// Stores acceptance so onCreate no longer shows the disclaimer;
								// refusing closes the home screen.
								STIBApplication .getInstance().setEulaAccepted(true);
							}
						}).setNegativeButton(getString(R.string.refuse), new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								HomeScreen.this.finish();
							}
						});

				// Tracked when the dialog is built, which happens once per activity instance
				// because it is cached.
				STIBApplication.getInstance().track("/disclaimer");
				dialog = disclaimerBuilder.create();
			break;
			case DIALOG_GENERAL_MESSAGE:
				AlertDialog.Builder generalMessageBuilder = new AlertDialog.Builder(this);
				// Title and content are read now, which is why checkMessage removes the cached
				// dialog before showing it again.
				generalMessageBuilder.setTitle(STIBApplication.getInstance().getLastMessageTitle());
				generalMessageBuilder.setMessage(STIBApplication.getInstance().getLastMessageContent());
				generalMessageBuilder.setPositiveButton (R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						// Records the current message id, so checkMessage's strict greater-than
						// test stays false until a newer message arrives.
						dismissLastId();
					}
				});
				dialog = generalMessageBuilder.create();
				break;
			case DIALOG_ABOUT:

				LayoutInflater factory = LayoutInflater.from(this);
				View view = factory.inflate(R.layout.dialogview, null);

				TextView message =   (TextView)view.findViewById(R.id.message);
				message.setTextColor(Color.WHITE);
				message.setText(Html.fromHtml("<b>" + getString(R.string.eula_title)  + "</b><br/>" + getString(R.string.eula) + "<br/><br/>---------<br/><br/>" + getString(R.string.about_content) + "<br/><a href=\"http://labs.example\">http://labs.example</a>"));
				// Lets the anchor inside the HTML text open when tapped.
				message.setMovementMethod(LinkMovementMethod.getInstance()); 

				AlertDialog.Builder aboutBuilder = new AlertDialog.Builder(this);
				aboutBuilder.setTitle(getString(R.string.about))
				.setView(view)
				.setPositiveButton(getString(R.string.ok),  new DialogInterface.OnClickListener() {
					// No action is needed: an AlertDialog button dismisses the dialog by itself.
					public void onClick(DialogInterface dialog, int which) {
					}
				});

				STIBApplication.getInstance().track("/about");
				dialog = aboutBuilder.create();
			break;
		
			case ERROR_DIALOG_DUE_TO_IO:
				dialog = new AlertDialog.Builder(this)
						.setTitle(getString(R.string.error))
						.setMessage(getString(R.string.ioerrordesclines))				
						.setNeutralButton("Close", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
	
							}
						}).create();
			break;
			default: 
				return null;

		}

		return dialog;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The history item reuses the MENU_BOOKMARKS id and opens BookmarkActivity with type "h".
		menu.add(0, MENU_BOOKMARKS, 0, R.string.history).setIcon(android.R.drawable.ic_menu_recent_history);
		menu.add(0, MENU_SETTINGS, 0, R.string.settings).setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(0, MENU_ABOUT, 0, R.string.about).setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(0, MENU_SEARCH, 0, R.string.search).setIcon(android.R.drawable.ic_menu_search);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_BOOKMARKS:
				Intent i = new Intent().setClass(ctx, BookmarkActivity.class);
				i.putExtra("be.evletor.BOOKMARK_TYPE", "h");
				ctx.startActivity(i);
			break;
			case MENU_SETTINGS:
				Intent settingsIntent = new Intent().setClass(ctx, Preferences.class);
				startActivity(settingsIntent);
			break;
			case MENU_ABOUT:
				// Same guard as the handler: no dialog for an activity that is finishing.
				if(!isFinishing())
					showDialog(DIALOG_ABOUT);
			break;
			case MENU_SEARCH:
				onSearchRequested();
			break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Any language other than Dutch maps to French; for example "en" gives "fr" and "nl" stays
	 * "nl".
	 */
	protected String getLanguage() {
		String language = getResources().getConfiguration().locale.getLanguage();
		if (!language.equals("nl")) {
			language = "fr";
		}
		return language;
	}


	@Override
	protected void onPause() 
	{	
		// Location follows visibility: pause removes updates and resume requests them again.
		isPaused = true;
		disableLocation();
		super.onPause();
	}

	@Override
	protected void onResume() 
	{	
		isPaused = false;
		enableLocation();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		isQuitting = true;
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * Starts listening the location
	 **/
	public void enableLocation()
	{
		// Network is preferred over GPS, with at least 10000 ms and 50 m between updates; if
		// neither provider is on, nothing is requested until the next onResume.
		if(lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 50, ll);
		else if(lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 50, ll);
	}

	/**
	 * Stops listening the location
	 **/
	public void disableLocation()
	{	
		lm.removeUpdates(ll);
	}

	private void checkMessage() {
		// The message opens by itself only while it is newer than the last one dismissed, in a
		// dialog built again so that it shows the latest message.
		if (STIBApplication.getInstance().getLastMessageId() > STIBApplication.getInstance().getLastHomeMessageDismissedId()) {
			removeDialog(DIALOG_GENERAL_MESSAGE);
			showDialog(DIALOG_GENERAL_MESSAGE);
		}
	}
	
	/**
	 * Copies the latest message id into the dismissed id that checkMessage compares against.
	 */
	private void dismissLastId() {
		STIBApplication.getInstance().setLastHomeMessageDismissedId(STIBApplication.getInstance().getLastMessageId());
	}

	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		// A missing success extra counts as success, so only an explicit false on the line fetch
		// shows the IO error; a successful message fetch re-runs checkMessage to show a newer
		// message.
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v(getClass().getName(), "Received update!");

			if (intent.getAction().equals("be.evletor.action.fetchlinecompleted")) {
				boolean success = intent.getBooleanExtra("be.evletor.extra.success",
						true);
				if(!success) {
					showDialog(ERROR_DIALOG_DUE_TO_IO);
				}
			} else if (intent.getAction().equals("be.evletor.action.fetchmessagecompleted")) {
				boolean success = intent.getBooleanExtra("be.evletor.extra.success",
						true);
				if(success) {
					checkMessage();
				}
			}
		}
	};
}
