/*
 * Shows realtime and schedule information for one line, destination and stop. onCreate inflates a
 * layout holding a RealtimeAndScheduleFragment, onPostCreate passes the six string extras of the
 * launching intent to that fragment and sets the title, and onPrepareOptionsMenu later asks the
 * same fragment whether the stop is a favorite. The fragment field, set in onPostCreate, is the
 * only shared state.
 */
package be.evletor.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import be.evletor.R;
import be.evletor.fragment.RealtimeAndScheduleFragment;
import be.evletor.util.Util;

/**
 * Activity which holds the fragment showing both realtime and schedule
 * information.
 * 
 */
public class WaitingTime extends FragmentActivity {
	/** Intent extra holding itinerary */
	public static final String ITINERARY = "be.evletor.ITINERARY";
	/** Intent extra holding destination */
	public static final String DESTINATION = "be.evletor.DESTINATION";
	/** Intent extra holding halt number */
	public static final String HALTNUMBER = "be.evletor.HALTNUMBER";
	/** Intent extra holding halt name */
	public static final String HALTNAME = "be.evletor.HALTNAME";
	/** Intent extra holding line number */
	public static final String LINENUMBER = "be.evletor.LINENUMBER";
	/** Intent extra holding mode */
	public static final String MODE = "be.evletor.MODE";
	
	/** Fragment containing realtime/schedule */
	private RealtimeAndScheduleFragment fragment;	
	
	/** Realtime string */
	public static final String REALTIME = "realtime";
	
	/** Schedule string */
	public static final String SCHEDULE = "schedule";
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		// The fragment looked up in onPostCreate is declared in this layout, so it must be
		// inflated first.
		setContentView(R.layout.fragment_waitingtime);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		String iti = getIntent().getStringExtra(ITINERARY);
		String haltNumber = getIntent().getStringExtra(HALTNUMBER);
		String haltName = getIntent().getStringExtra(HALTNAME);
		String lineNumber = getIntent().getStringExtra(LINENUMBER);
		String mode = getIntent().getStringExtra(MODE);
		String destination = getIntent().getStringExtra(DESTINATION);
				
		fragment = (RealtimeAndScheduleFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentRealtimeAndSchedule);
		// The arguments go in a different order from the reads above: line, itinerary, mode,
		// destination, halt number, halt name.
		fragment.setupFragment(lineNumber, iti, mode, destination, haltNumber, haltName);
		
		// The title reads "<formatted line> <destination> @ <halt name>".
		setTitle(Util.formatLine(lineNumber) + " " + destination + " @ " + haltName);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The favorite item is refreshed only below Honeycomb; on later releases the menu is
		// returned unchanged.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			Log.v(getClass().getName(), "onPrepareOptionsMenu for isFavorite? " + fragment.isFavorite());
			// Assumes the favorite toggle is the fourth menu item (index 3); a menu with fewer
			// items throws.
			MenuItem item = menu.getItem(3);
			// The item offers the opposite action: star on with "unmark" for a favorite, star off
			// with "mark" otherwise.
			if (fragment.isFavorite()) {
				item.setIcon(android.R.drawable.btn_star_big_on);
				item.setTitle(getString(R.string.unmarkfavorite));
			} else {
				item.setIcon(android.R.drawable.btn_star_big_off);
				item.setTitle(getString(R.string.markfavorite));
			}
		}
		return true;
	}
}
