/*
 * Home screen: a ViewPager of fragments, chosen from the app settings, with a title indicator
 * above it. onCreate asks STIBService to fetch lines and the latest message, and a receiver
 * handles the completion broadcasts by showing an IO error dialog or refreshing the message
 * banner. Managed dialogs cover the disclaimer, about text, IO errors and the general message, all
 * keyed by integer ids in onCreateDialog. Location updates start in onResume and stop in onPause
 * or after the first fix, which asks the provider to update favourite distances.
 */
package be.evletor.activity.v2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import be.evletor.R;
import be.evletor.activity.ClosestStopsActivity;
import be.evletor.activity.Preferences;
import be.evletor.application.STIBApplication;
import be.evletor.fragment.BookmarkFragment;
import be.evletor.fragment.ModeFragment;
import be.evletor.fragment.NewsListFragment;
import be.evletor.fragment.NowFragment;
import be.evletor.fragment.TitleProvider;
import be.evletor.listeners.STIBLocationListener;
import be.evletor.provider.STIBProvider;
import be.evletor.service.STIBService;
import be.evletor.util.ContactCentreUtil;
import be.evletor.util.GeoLocalizable;
import be.evletor.util.Log;
import be.evletor.util.NoctisUtil;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;

public class MainActivity extends SherlockFragmentActivity implements
        GeoLocalizable {

    /**
     * IO_EXCEPTION is compared with msg.arg1 in the handler. ERROR_DIALOG_DUE_TO_IO is a dialog id
     * and goes through the same switch as the other dialog ids below.
     */
    public static final int ERROR_DIALOG_DUE_TO_IO = 25302;
    public static final int IO_EXCEPTION = 25301;

    public static final int RENDER_BOOKMARKS = 25331;
    /**
     * isPaused follows onPause and onResume, and isQuitting is set in onDestroy.
     */
    protected boolean isPaused = false;
    protected boolean isQuitting = false;

    /**
     * These ids are handled by one switch in onCreateDialog, so they must differ from each other
     * and from ERROR_DIALOG_DUE_TO_IO. MENU_CALL shares a switch with the menu's resource ids.
     */
    public static final int DIALOG_DISCLAIMER = 7676;
    public static final int DIALOG_ABOUT = 7777;
    public static final int DIALOG_GENERAL_MESSAGE = 7778;
    protected static final int DIALOG_DESTINATION = 90000;
    public static final int MENU_CALL = 2134;

    protected String[] destinationsForDialog;

    private TitlePageIndicator mTitleIndicator;

    /**
     * Shows the IO error dialog only when arg1 is IO_EXCEPTION and the activity is not finishing,
     * so no dialog is opened on a closing window.
     */
    protected Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Log.v(getClass().getName(), msg.toString());

            if (msg != null && msg.arg1 == IO_EXCEPTION && !isFinishing())
                showDialog(ERROR_DIALOG_DUE_TO_IO);

        }
    };

    /**
     * Builds the whole page list once, in the constructor; getCount and getItem only index into
     * it. Order: Now (if enabled), bookmarks if favourites come first, the mode pages, bookmarks
     * otherwise, then news for any language but "en".
     */
    public class MainAdapter extends FragmentPagerAdapter {

        private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

        public MainAdapter(FragmentManager fm) {
            super(fm);

            // Created before the branches so the one instance can go first or near the end. The
            // two favourites-first checks are opposites, so it is added exactly once.
            BookmarkFragment bookmarkFragment = new BookmarkFragment();

            if (STIBApplication.getInstance().isNowEnabled()) {
                Fragment nowFragment = new NowFragment();
                fragments.add(nowFragment);
            }

            if (STIBApplication.getInstance().getFavoritesFirst())
                fragments.add(bookmarkFragment);

            ModeFragment allFragment;

            // EXACT gives separate bus and night pages and SIMILAR merges them into "BN". Any
            // other value gives a single "ALL" page.
            int grouping = STIBApplication.getInstance().getGroupModes();

            if (grouping == STIBApplication.GROUP_MODE_EXACT || grouping == STIBApplication.GROUP_MODE_SIMILAR) {
                ModeFragment tramFragment = new ModeFragment();
                tramFragment.setLineMode("T");

                ModeFragment metroFragment = new ModeFragment();
                metroFragment.setLineMode("M");

                if (grouping == STIBApplication.GROUP_MODE_SIMILAR) {
                    //
                    // grouping BUS and NOCTIS
                    //
                    ModeFragment busFragment = new ModeFragment();
                    busFragment.setLineMode("BN");

                    fragments.add(busFragment);
                    fragments.add(tramFragment);
                    fragments.add(metroFragment);
                } else {
                    ModeFragment busFragment = new ModeFragment();
                    busFragment.setLineMode("B");

                    ModeFragment noctisFragment = new ModeFragment();
                    noctisFragment.setLineMode("N");

                    // Night pages lead while night buses run and trail otherwise. At night the
                    // order is N, B, T, M. By day it is B, T, M, N.
                    if (NoctisUtil.isNoctisDriving()) {
                        // night
                        fragments.add(noctisFragment);
                    }

                    fragments.add(busFragment);
                    fragments.add(tramFragment);
                    fragments.add(metroFragment);

                    if (!NoctisUtil.isNoctisDriving()) {
                        // day
                        fragments.add(noctisFragment);
                    }

                }

            } else {
                allFragment = new ModeFragment();
                allFragment.setLineMode("ALL");

                fragments.add(allFragment);
            }

            if (!STIBApplication.getInstance().getFavoritesFirst())
                fragments.add(bookmarkFragment);

            NewsListFragment newsListFragment = new NewsListFragment();

            // The news page is added for every language except "en".
            if (!STIBApplication.getInstance().getLanguage().equals("en"))
                fragments.add(newsListFragment);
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
        public CharSequence getPageTitle(int position) {
            // A fragment that does not implement TitleProvider gets a null page title.
            return getItem(position) instanceof TitleProvider ? ((TitleProvider) getItem(position)).getTitle() : null;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        STIBApplication.getInstance().track("/home");

        ViewPager mViewPager = (ViewPager) findViewById(R.id.viewPagerMain);
        // The adapter reads the settings only here, so a changed setting shows up only when this
        // activity is created again.
        mViewPager.setAdapter(new MainAdapter(getSupportFragmentManager()));
        mViewPager.setDrawingCacheEnabled(true);

        //
        // Bind the title indicator to the adapter
        //
        mTitleIndicator = (TitlePageIndicator) findViewById(R.id.viewPagerIndicatorTitles);
        // The indicator is bound after the pager has its adapter; updateTitleIndicator refreshes
        // it later.
        mTitleIndicator.setViewPager(mViewPager);

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(253);

        // Shows the stored message at once. It runs again when the fetchmessagecompleted broadcast
        // reports success.
        checkMessage();

        // Both objects must exist before onResume calls enableLocation.
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        mLocationListener = new STIBLocationListener(this);

        // The disclaimer comes back on every launch until accepted; refusing it finishes the
        // activity.
        if (!STIBApplication.getInstance().isEulaAccepted())
            showDialog(DIALOG_DISCLAIMER);

        // One receiver serves both actions and is unregistered once, in onDestroy.
        registerReceiver(receiver, new IntentFilter(
                "be.evletor.action.fetchlinecompleted"));
        registerReceiver(receiver, new IntentFilter(
                "be.evletor.action.fetchmessagecompleted"));

        // Two separate service requests: one for lines, one for the message, with false for the
        // notify extra.
        Intent serviceIntent = new Intent(this, STIBService.class);
        serviceIntent.setAction("be.evletor.action.fetchlines");
        startService(serviceIntent);

        serviceIntent = new Intent(this, STIBService.class);
        serviceIntent.setAction("be.evletor.action.fetchmessage");
        serviceIntent.putExtra("be.evletor.extra.notify", false);
        startService(serviceIntent);

        getSupportActionBar().setHomeButtonEnabled(false);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Exactly one of the two branches adds the call item. When the contact centre is open it
        // is always shown as an action and placed before the inflated items. Otherwise it is added
        // after them without action flags.
        if (ContactCentreUtil.isOpen()) {
            menu.add(0, MENU_CALL, 0, R.string.action_call).setIcon(
                    R.drawable.ic_menu_call).setShowAsActionFlags(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);

        }
        getSupportMenuInflater().inflate(R.menu.menu_main, menu);


        if (!ContactCentreUtil.isOpen()) {
            menu.add(0, MENU_CALL, 0, R.string.action_call).setIcon(
                    R.drawable.ic_menu_call);

        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {

            case MENU_CALL:

                // ACTION_DIAL opens the dialer with the number filled in; it does not place the
                // call.
                Intent i = new Intent(Intent.ACTION_DIAL);
                i.setData(Uri.parse("tel:+3270232000"));
                startActivity(i);

                break;

            case R.id.menuItemAbout:
                // Avoids opening a dialog on an activity that is closing.
                if (!isFinishing())
                    showDialog(DIALOG_ABOUT);

                break;
            case R.id.menuItemSettings:

                Intent settingsIntent = new Intent().setClass(
                        MainActivity.this, Preferences.class);

                startActivity(settingsIntent);

                break;

            case R.id.menuItemGeolocation:

                Intent geolocationIntent = new Intent().setClass(
                        MainActivity.this, ClosestStopsActivity.class);

                startActivity(geolocationIntent);

                break;

            case R.id.menuItemSearch:
                onSearchRequested();
                break;

            default:
                // Ids not handled here go to the superclass, which decides the return value.
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // These are managed dialogs, built once per id and then reused by showDialog.
        // checkMessage removes DIALOG_GENERAL_MESSAGE before showing it, so it is built again
        // with the latest title and text.
        switch (id) {
            // Accepting stores the flag so the dialog stops appearing; refusing finishes the
            // activity.
            case DIALOG_DISCLAIMER:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(getString(R.string.eula_title))
                        .setMessage(getString(R.string.eula))
                        .setPositiveButton(getString(R.string.accept),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        STIBApplication.getInstance().setEulaAccepted(true);
                                    }
                                }).setNegativeButton(getString(R.string.refuse),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                finish();
                            }
                        });

                // Managed dialogs are built once per id, so this runs on first creation, not on
                // every showing.
                STIBApplication.getInstance().track("/disclaimer");

                return builder.create();

            case DIALOG_ABOUT:

                LayoutInflater factory = LayoutInflater.from(this);
                View v = factory.inflate(R.layout.dialogview, null);

                TextView tv = (TextView) v.findViewById(R.id.message);
                tv.setText(Html.fromHtml("<b>" + getString(R.string.eula_title)
                        + "</b><br/>" + getString(R.string.eula)
                        + "<br/><br/>---------<br/><br/>"
                        + getString(R.string.about_content)
                        + "<br/><a href=\"http://labs.developer.example\">http://labs.developer.example</a>"));

                // Makes the link in the HTML text clickable.
                tv.setMovementMethod(LinkMovementMethod.getInstance());

                AlertDialog.Builder builderAbout = new AlertDialog.Builder(this);

                builderAbout.setTitle(getString(R.string.about))
                        .setView(v)
                        .setPositiveButton(getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                    }
                                });

                STIBApplication.getInstance().track("/about");

                return builderAbout.create();

            // Reached from the handler and from the receiver when a lines fetch reports failure.
            case ERROR_DIALOG_DUE_TO_IO:

                AlertDialog.Builder alBuilder = new AlertDialog.Builder(this);

                alBuilder.setTitle(getString(R.string.error))
                        .setMessage(getString(R.string.ioerrordesclines))
                        .setNeutralButton("Close",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {

                                    }
                                });

                return alBuilder.create();

            // Built from the stored title and content. OK records the current message id as
            // dismissed, so checkMessage stops opening it on its own.
            case DIALOG_GENERAL_MESSAGE:
                AlertDialog.Builder alGBuilder = new AlertDialog.Builder(this);

                alGBuilder.setTitle(STIBApplication.getInstance()
                        .getLastMessageTitle());
                alGBuilder.setMessage(STIBApplication.getInstance()
                        .getLastMessageContent());
                alGBuilder.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                dialog.dismiss();
                                dismissLastId();
                            }
                        });

                return alGBuilder.create();

            default:
                return null;
        }
    }

    /**
     * Returns "nl" for a Dutch locale and "fr" for any other. For example, "en" gives "fr".
     */
    protected String getLanguage() {
        Configuration c = getResources().getConfiguration();
        String lang = c.locale.getLanguage();

        if (!lang.equals("nl"))
            lang = "fr";

        return lang;
    }

	/*
     * Location-related
	 */
    private LocationManager mLocationManager;
    private STIBLocationListener mLocationListener;

    /**
     * The success extra defaults to true, so a broadcast without it counts as success. A lines
     * broadcast then shows no error, and a message broadcast refreshes the banner.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(getClass().getName(), "Received update!");

            if (intent.getAction().equals(
                    "be.evletor.action.fetchlinecompleted")) {
                if (!intent.getBooleanExtra("be.evletor.extra.success", true))
                    showDialog(ERROR_DIALOG_DUE_TO_IO);

            } else if (intent.getAction().equals(
                    "be.evletor.action.fetchmessagecompleted")) {
                if (intent.getBooleanExtra("be.evletor.extra.success", true))
                    checkMessage();
            }

        }
    };

    @Override
    protected void onPause() {
        // Stops location updates while the screen is not in the foreground.
        isPaused = true;
        disableLocation();
        super.onPause();
    }

    @Override
    protected void onResume() {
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
     * The coordinates are not passed on: the provider is asked to update favourite distances
     * itself. Updates then stop, so each resume gives at most one fix.
     */
    @Override
    public void locationSet(double latitude, double longitude) {
        getContentResolver().update(STIBProvider.URI_UPDATE_FAVORITES_DISTANCES,
                null, null, null);
        disableLocation();
    }

    /**
     * Prefers the network provider and falls back to GPS; if both are off, nothing is requested.
     * Updates come at most every 10000 ms and after moves of at least 50 m.
     */
    public void enableLocation() {
        if (mLocationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            mLocationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 10000, 50,
                    mLocationListener);
        } else if (mLocationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            mLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 10000, 50, mLocationListener);
        }
    }

    public void disableLocation() {
        mLocationManager.removeUpdates(mLocationListener);
    }

    /**
     * The banner shows when the last message id is above 0. The dialog opens by itself when that
     * id is above the dismissed one: last 5 with dismissed 4 shows it, and after OK both are 5.
     * Removing the dialog first rebuilds it with the latest text.
     */
    private void checkMessage() {
        TextView message = (TextView) findViewById(R.id.textViewMessage);
        message.setVisibility(STIBApplication.getInstance().getLastMessageId() > 0 ? View.VISIBLE : View.GONE);

        Spanned spanned = Html.fromHtml("<b>"
                + STIBApplication.getInstance().getLastMessageTitle()
                + "</b> <u>" + getResources().getString(R.string.readmore)
                + "</u>");
        message.setText(spanned);

        if (STIBApplication.getInstance().getLastMessageId() > STIBApplication
                .getInstance().getLastHomeMessageDismissedId()) {
            removeDialog(DIALOG_GENERAL_MESSAGE);
            showDialog(DIALOG_GENERAL_MESSAGE);
        }

        message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the banner always reopens the message, even after it was dismissed.
                removeDialog(DIALOG_GENERAL_MESSAGE);
                showDialog(DIALOG_GENERAL_MESSAGE);
            }

        });

    }

    /**
     * Marks the current message as seen, which checkMessage compares against.
     */
    private void dismissLastId() {
        STIBApplication.getInstance().setLastHomeMessageDismissedId(
                STIBApplication.getInstance().getLastMessageId());
    }

    /**
     * Redraws the page titles, since they are read from the fragments.
     */
    public void updateTitleIndicator() {
        mTitleIndicator.notifyDataSetChanged();
    }
}
