/*
 * Shows the transit stops nearest a position, both as map markers and as a list of lines, and
 * opens waiting times for the line picked. The position comes from the intent, from state retained
 * across a configuration change, or from the first location fix. triggerLocationSet then prepares
 * the map once and fetches stops on a background thread. The handler turns the result into a
 * render call on the UI thread. In map mode, lifting a finger makes the map centre the new query
 * point and fetches again.
 */
package be.evletor.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import be.evletor.R;
import be.evletor.adapters.ClosestStopsAdapter;
import be.evletor.adapters.LinesAtStopAdapter;
import be.evletor.application.STIBApplication;
import be.evletor.listeners.WaitingTimeLauncher;
import be.evletor.messages.ClosestStopsMessage;
import be.evletor.messages.DestinationMessage;
import be.evletor.parsers.ClosestStopParser;
import be.evletor.util.HaltOverlayItem;
import be.evletor.util.MyOverlay;
import be.evletor.util.Util;

import com.actionbarsherlock.app.SherlockMapActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.List;

public class ClosestStopsActivity extends SherlockMapActivity implements ItemizedOverlay.OnFocusChangeListener,
		DialogInterface.OnClickListener, AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Zero is handled after the switch in onCreateDialog, apart from the other dialog ids.
	 */
	public static final int				DIALOG_CHOOSE_LINE			= 0;
	protected static final int			MENU_MAP					= 26301;
	protected static final int			MENU_BACK					= 26302;
	protected static final int 			MENU_TOGGLE					= 26303;
	public static final String			EXTRA_NEARBY_STOPS			= "be.evletor.extra.nearby_stops";
	public static final String			EXTRA_LATITUDE				= "be.evletor.extra.latitude";
	public static final String			EXTRA_LONGITUDE				= "be.evletor.extra.longitude";
	public static final int				PROGRESS_DIALOG				= 25301;
	public static final int				ERROR_DIALOG_DUE_TO_IO		= 25302;
	/**
	 * Not a dialog id but an arg1 code for the handler; a successful fetch posts arg1 0 instead,
	 * because sendEmptyMessage leaves arg1 at its default of 0.
	 */
	public static final int				IO_EXCEPTION				= 25303;

	/**
	 * Any string under this key turns on lucky mode, which requires GPS to be enabled in
	 * onPostCreate.
	 */
	public static final String			LUCKY						= "ClosestStopsActivity.LUCKY";

	protected MyOverlay					itemizedOverlay;
	protected MapView					mv;
	protected MyLocationOverlay			myLocationOverlay			= null;
	protected TextView					latLong;
	protected List<Overlay>				mapOverlays;
	protected LocationManager			lm;

	protected ProgressDialog			dialog;
	/**
	 * Centre of the stop query: it may later be replaced by the map centre on touch-up, and it is
	 * what onRetainNonConfigurationInstance keeps.
	 */
	protected Double					latitude;
	protected Double					longitude;
	/**
	 * Device position, used by render for distance sorting and as the starting corner of the map's
	 * bounding box.
	 */
	protected Double					providerLatitude;
	protected Double					providerLongitude;
	protected SensorManager				sm;
	/**
	 * Once true, enableLocation stops asking providers for updates and the listener ignores
	 * further fixes.
	 */
	protected boolean					locationSet	= false;
	protected boolean					lucky		= false;
	protected boolean					progressDialogShown	= false;
	
	/**
	 * Map centre in microdegrees at the last touch-up, compared so an unmoved map triggers no new
	 * fetch; the starting 0 makes the first touch-up count as a move.
	 */
	protected int						previousLongitude = 0;
	protected int						previousLatitude  = 0;
	
	protected List<ClosestStopsMessage>	stops;
	/**
	 * Written on the UI thread and read by each worker to learn whether it is still the newest
	 * fetch, hence volatile.
	 */
	protected volatile Thread			fetchThread;

	/**
	 * Stop whose line chooser is open; createLineChooser and the dialog click read these, and they
	 * survive a configuration change.
	 */
	protected String 					currentTitle = null;
	protected List<DestinationMessage> 	currentDestinations = null;
	protected String					currentId = null;

	private ClosestStopsAdapter 		mClosestStopsAdapter = null;
	/**
	 * Guards the one-time map setup, so later fetches keep the user's centre and zoom.
	 */
	private boolean 					mInitialized         = false;
	/**
	 * Set in onDestroy so that late worker results and errors are no longer posted to the handler.
	 */
	private boolean						mIsQuitting			 = false;
	/**
	 * True when the position came from the intent: no provider updates are requested in
	 * onPostCreate, and render sorts with a limit of 300 instead of null.
	 */
	private boolean						mIsNearbyStops		 = false;
	/**
	 * Only the first render fits the map to the stops, so refetches after panning don't move the
	 * view.
	 */
	private boolean 					mRenderFirstTime	 = true;
	/**
	 * Null until the menu exists, so setVisibilities skips relabelling the toggle before then.
	 */
	private Menu						mMenu;
	
	/**
	 * Only the first fix triggers loading, and the updates stop with it. The provider values keep
	 * the device position for distance sorting, while latitude and longitude may later be
	 * replaced by the map centre.
	 */
	protected LocationListener			ll			= new LocationListener() {
		public void onLocationChanged(Location location) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();

			providerLatitude = location.getLatitude();
			providerLongitude = location.getLongitude();

			if (!locationSet) {
				locationSet = true;
				triggerLocationSet();
			}
		};

		public void onProviderDisabled(String provider) {
		};

		public void onProviderEnabled(String provider) {
		};

		public void onStatusChanged(String provider, int status, Bundle extras) {
		};
	};

	/**
	 * Created on the UI thread, so handleMessage runs there even though the worker and reportError
	 * post from the background.
	 */
	protected Handler					handler		= new Handler() {
		public void handleMessage(Message message) {
			if (message != null && message.arg1 == 0) {
				// stops can be null here, for example after a touch-up cleared them for a new
				// fetch, so rendering is skipped.
				if (stops != null) render();
			} else if (message != null && message.arg1 == IO_EXCEPTION) {
				findViewById(R.id.bottomProgress).setVisibility(View.INVISIBLE);
				showDialog(ERROR_DIALOG_DUE_TO_IO);
			}
		};
	};

	/**
	 * When the latitude/longitude are set, this trigger is invoked completing
	 * further rendering and web service invocation. This method is invoked by
	 * onPostCreate() when the lat/long are present, and again when they change.
	 */
	protected void triggerLocationSet() {

		if (!mInitialized) {
			setTitle(R.string.closest);

			// Get a reference to the map view
			mv = (MapView) findViewById(R.id.closestStopsMapView);
			MapController mc = mv.getController();
			// Coordinates become integer microdegrees, e.g. 50.85 becomes 50850000.
			mc.setCenter(new GeoPoint((int) (latitude * 1e6), (int) (longitude * 1e6)));

			// Set the zoom level
			mc.setZoom(17);


			mv.setBuiltInZoomControls(true);
			
			// Mark this activity as initialized
			mInitialized = true;
		}

		// Done once; enableLocation then adds the compass to this overlay as well.
		if (myLocationOverlay == null) {
			myLocationOverlay = new MyLocationOverlay(this, mv);
			myLocationOverlay.enableMyLocation();
			mv.getOverlays().add(myLocationOverlay);
			enableLocation();
		}
		
		mapOverlays = mv.getOverlays();
		// Guarantee the map is redrawn
		mv.postInvalidate();

		// Provider updates end after the first position, since later query points come from
		// panning the map.
		if (ll != null) {
			lm.removeUpdates(ll);
		}

		// A retained list renders at once; otherwise a fetch starts.
		if (stops == null) {
			// This runs in a new thread. Only the newest fetch stores its stops, so an older answer
			// can't replace a newer one.
			Thread t = new Thread() {
				public void run() {
					try {
						ClosestStopParser parser = new ClosestStopParser(getUrl());
						List<ClosestStopsMessage> fetched = parser.parse();
						if (fetchThread == this)
							stops = fetched;
						if (!mIsQuitting)
							handler.sendEmptyMessage(0);
					} catch (Exception e) {
						e.printStackTrace();
						reportError();
					}
				}
			};
			// Recorded before start so the new worker already sees itself as the newest fetch.
			fetchThread = t;
			t.start();
		} else {
			render();
		}
		
		setVisibilities();
	}

	protected String getUrl() {
		// The dummy 1=1 parameter lets every later parameter begin with &, e.g. latitude 50.85
		// adds "&latitude=50.85", and a null coordinate is left out.
		String url = "http://m.evletor.be/api/getclosestops.php?1=1";
		if (latitude != null) {
			url += "&latitude=" + latitude;
		}
		if (longitude != null) {
			url += "&longitude=" + longitude;
		}
		url += "&lang=" + getLanguage();
		return url;
	}

	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Called through showDialog; an unknown id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case PROGRESS_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.loadingposition));
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Cancelling the position wait leaves the screen entirely.
					finish();
				}
			});
			// Lets reportError know whether the progress dialog must be dismissed.
			progressDialogShown = true;
			
			dialog = progressDialog;
			break;
		case ERROR_DIALOG_DUE_TO_IO:
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			alertBuilder.setTitle(getString(R.string.error))
					.setMessage(getString(R.string.ioerrorvehiclesonline))
					.setNeutralButton("Close", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// do nothing
						}
					});
			dialog = alertBuilder.create();
			break;
		}
		
		if (id == DIALOG_CHOOSE_LINE) {
			dialog = createLineChooser();
		}
		
		return dialog;
	}

	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.closeststops);

		ListView listView = (ListView) findViewById(R.id.closeststopslistview);
		final View footerView = new View(this);
		// Adds blank space of standard spacing height below the last list row.
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(10, (int) getResources().getDimension(R.dimen.standardspacing));
		footerView.setLayoutParams(params);
		listView.addFooterView(footerView);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		STIBApplication.getInstance().track("/closeststops");
		
		// The array order here must match onRetainNonConfigurationInstance: position, stops, then
		// the open chooser's title, destinations and id.
		Object data = getLastNonConfigurationInstance();

		if (data != null) {
			Object[] objArr = (Object[]) data;
			if (objArr[0] != null) {
				latitude = (Double) objArr[0];
				// Only the query centre is retained, so it also stands in for the device position.
				providerLatitude = latitude;
			}
			if (objArr[1] != null) {
				longitude = (Double) objArr[1];
				providerLongitude = longitude;
			}
			// Both coordinates are needed before onPostCreate treats the location as set.
			if (latitude != null && longitude != null) {
				locationSet = true;
			}

			if (objArr[2] != null) {
				stops = (List<ClosestStopsMessage>) objArr[2];
			}
			if (objArr[3] != null) {
				currentTitle = (String)objArr[3];
			}
			if (objArr[4] != null) {
				currentDestinations = (List<DestinationMessage>)objArr[4];
			}
			if (objArr[5] != null) {
				currentId = (String)objArr[5];
			}
		} else if (getIntent().hasExtra(EXTRA_NEARBY_STOPS)) {
			// Coordinates default to 0 if an extra is absent.
			latitude = getIntent().getDoubleExtra(EXTRA_LATITUDE, 0);
			longitude = getIntent().getDoubleExtra(EXTRA_LONGITUDE, 0);
			providerLatitude = latitude;
			providerLongitude = longitude;
			locationSet = true;
			mIsNearbyStops = true;
		}

		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		if (getIntent().getStringExtra(LUCKY) != null)
			lucky = true;
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// Lucky mode without GPS only shows a notice whose OK closes the screen; no location is
		// requested and no fetch starts.
		if (lucky && !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			new AlertDialog.Builder(this).setTitle(getString(R.string.localisation))
					.setMessage(getString(R.string.nogpsenabled)).setNeutralButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									finish();
								}
							}).show();
		} else {
			// Nearby-stops mode already has its position from the intent, so no provider is asked.
			if (!mIsNearbyStops) enableLocation();
			if (locationSet) {
				triggerLocationSet();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Set before tearing down so that a worker finishing later drops its result.
		mIsQuitting = true;
		
		disableLocation();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mMenu = menu;
		MenuItem item = menu.add(Menu.NONE, MENU_MAP, Menu.NONE, R.string.mapmode).setIcon(android.R.drawable.ic_menu_mapmode);
		boolean mapMode = STIBApplication.getInstance().getClosestMode();
		// The toggle is titled with the mode it switches to: in map mode it reads "list" with the
		// list icon.
		item = menu.add(Menu.NONE, MENU_TOGGLE, Menu.NONE, mapMode ? R.string.viewList : R.string.viewMap).setIcon(mapMode ? R.drawable.ic_menu_list : R.drawable.ic_menu_map);
		item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case MENU_MAP:
			toggleMapMode();
			result = true;
			break;
		case MENU_BACK:
			finish();
			result = true;
			break;
		case MENU_TOGGLE:
			toggleViewMode();
			result = true;
			break;
		case android.R.id.home:
			finish();
			result = true;
			break;
		}
		
		// Unhandled items fall through to the superclass.
		if (!result) result = super.onOptionsItemSelected(item);
		
		return result;
	}

	protected void toggleMapMode() {
		if (mv != null) {
			mv.setSatellite(!mv.isSatellite());
		}
	}
	
	protected void toggleViewMode() {
		// The mode is stored in the application object, so it persists beyond this screen and is
		// reread by setVisibilities, onResume and touch handling.
		STIBApplication.getInstance().setClosestMode(!STIBApplication.getInstance().getClosestMode());
		setVisibilities();
	}
	
	/**
	 * Map mode shows the map and keeps location on; list mode hides the map and stops all location
	 * listening and the overlay's compass.
	 */
	protected void setVisibilities() {
		boolean closestMode = STIBApplication.getInstance().getClosestMode();
		findViewById(R.id.closestStopsMapView).setVisibility(closestMode ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.closeststopslistview).setVisibility(!closestMode ? View.VISIBLE : View.INVISIBLE);
		if (mMenu != null) {
			mMenu.findItem(MENU_TOGGLE).setTitle(closestMode ? R.string.viewList : R.string.viewMap).setIcon(closestMode ? R.drawable.ic_menu_list : R.drawable.ic_menu_map);
		}
		
		if (!closestMode) disableLocation();
		else enableLocation();
	}

	public void enableLocation() {
		if (lm != null) {
			// Providers are asked only before the first fix. Each enabled provider is registered
			// with 1000 ms and 100 m limits, and both feed the same listener, so the first fix
			// from either wins.
			if (!locationSet) {
				if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 100, ll);
				}
				if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 100, ll);
				}
			}
		}
		if (myLocationOverlay != null) {
			myLocationOverlay.enableCompass();
			myLocationOverlay.enableMyLocation();
		}
	}

	public void disableLocation() {
		if (ll != null) {
			lm.removeUpdates(ll);
		}
		if (myLocationOverlay != null) {
			myLocationOverlay.disableCompass();
			myLocationOverlay.disableMyLocation();
		}
	}

	protected void render() {
		// The list adapter is built on the first render, once there are stops to show.
		if (mClosestStopsAdapter == null) {
			ListView listView = (ListView) findViewById(R.id.closeststopslistview);
			listView.setOnItemClickListener(this);
			mClosestStopsAdapter = new ClosestStopsAdapter(this);
			listView.setAdapter(mClosestStopsAdapter);
		}
		
		// The previous markers are removed so that refetches don't stack overlays.
		if (itemizedOverlay != null) {
			mapOverlays.remove(itemizedOverlay);
		}

		Drawable drawable = this.getResources().getDrawable(R.drawable.halt);
		itemizedOverlay = new MyOverlay(drawable);

		stops = Util.sortByClosest(providerLatitude, providerLongitude, stops, mIsNearbyStops ? 300 : null);
		
		// The box starts at the device position, then widens to every stop and the query centre.
		// For example, a device at 50.84 with stops at 50.83 and 50.86 gives a latitude range of
		// 50.83 to 50.86.
		double latMin  = providerLatitude, latMax  = providerLatitude;
		double longMin = providerLongitude, longMax = providerLongitude;
		
		for (ClosestStopsMessage csm : stops) {
			// Distances are appended to stop names only while GPS is enabled.
			if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				csm.setDistanceAddOn(" (" +  Util.convertKilometerDistanceToString(csm.getDistance()) + ")");
			}
			
			if (csm.getLatitude() < latMin) latMin = csm.getLatitude();
			if (csm.getLatitude() > latMax) latMax = csm.getLatitude();
			if (csm.getLongitude() < longMin) longMin = csm.getLongitude();
			if (csm.getLongitude() > longMax) longMax = csm.getLongitude();
		}
		
		if (latitude  < latMin) latMin = latitude;
		if (latitude  > latMax) latMax = latitude;
		if (longitude < longMin) longMin = longitude;
		if (longitude > longMax) longMax = longitude;
		
		for (ClosestStopsMessage csm : stops) {
			GeoPoint gp = new GeoPoint((int) (csm.getLatitude() * 1e6), (int) (csm.getLongitude() * 1e6));
			HaltOverlayItem overlayItem = new HaltOverlayItem(gp, csm.getName() + csm.getDistanceAddOn(), "", csm.getDestinations(), csm.getId());

			itemizedOverlay.addOverlay(overlayItem);
			itemizedOverlay.setOnFocusChangeListener(this);
		}
		// An empty overlay is never added to the map.
		if (itemizedOverlay.size() > 0) {
			mapOverlays.add(itemizedOverlay);
		}
		
		findViewById(R.id.bottomProgress).setVisibility(View.INVISIBLE);
		mClosestStopsAdapter.setClosestStops(stops);

		if (mRenderFirstTime) {
			// The centre is the box midpoint in microdegrees, and the span is 1.25 times the box
			// so edge markers get a margin. For 50.83 to 50.86 this gives a centre of 50845000 and
			// a span of 37500.
			GeoPoint gp = new GeoPoint((int) (1E6*(latMax + latMin)) / 2, (int) (1E6*(longMax + longMin)) / 2);
			mv.getController().setCenter(gp);
			mv.getController().zoomToSpan((int) ((latMax - latMin) * 1.25E6), (int) ((longMax - longMin) * 1.25E6));
			mRenderFirstTime = false;
		}


	}

	/**
	 * Keeps the query centre, not the device position, which onCreate then uses for both.
	 */
	public Object onRetainNonConfigurationInstance() {
		Object[] data = new Object[6];
		data[0] = latitude;
		data[1] = longitude;
		data[2] = stops;
		data[3] = currentTitle;
		data[4] = currentDestinations;
		data[5] = currentId;

		return data;
	}

	protected void onPause() {
		super.onPause();
		// Listening stops whenever the screen is not in front.
		disableLocation();
	}

	protected void onResume() {
		super.onResume();
		// List mode listens again only while the first fix is still awaited.
		if (STIBApplication.getInstance().getClosestMode() || !locationSet) {
			enableLocation();
		}
		
	}

	/**
	 * Runs on the worker thread: after dismissing any shown progress dialog, it hands the error to
	 * the handler, which hides the spinner and shows the error dialog on the UI thread.
	 */
	protected void reportError() {
		if (progressDialogShown) {
			dismissDialog(PROGRESS_DIALOG);
			progressDialogShown = false;
		}
		Message msg = new Message();
		msg.arg1 = IO_EXCEPTION;
		if (!mIsQuitting) handler.sendMessage(msg);
	}

	protected String getLanguage() {
		// Any language but Dutch maps to French, e.g. "en" becomes "fr".
		String language = getResources().getConfiguration().locale.getLanguage();
		if (!language.equals("nl"))
			language = "fr";

		return language;
	}

	@Override
	public void onFocusChanged(ItemizedOverlay overlay, OverlayItem item) {
		// The instanceof test also excludes null; the stop's data is stored before showDialog so
		// createLineChooser can read it.
		if (item != null && item instanceof HaltOverlayItem) {
			HaltOverlayItem overlayItem = ((HaltOverlayItem) item);
			currentTitle = overlayItem.getTitle();
			currentDestinations = overlayItem.getDestinationMessages();
			currentId = overlayItem.getStopId();
			showDialog(DIALOG_CHOOSE_LINE);
		}
	}
	
	/**
	 * onCreateDialog results are cached per id, so removeDialog on cancel and after a pick forces
	 * a rebuild with the next stop's data.
	 */
	protected Dialog createLineChooser() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(currentTitle);
        LinesAtStopAdapter linesAtStopAdapter = new LinesAtStopAdapter(this, currentDestinations);
		builder.setAdapter(linesAtStopAdapter, this);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				removeDialog(DIALOG_CHOOSE_LINE);
			}
		});
		
        return builder.create();
    }

	public void onClick(DialogInterface dialog, int which) {
		// which indexes currentDestinations, because the chooser's adapter is built from that same
		// list.
		WaitingTimeLauncher wtl = new WaitingTimeLauncher(this, currentDestinations.get(which).getLine(), currentDestinations.get(which).getDestinationCode(), 
		currentDestinations.get(which).getMode(), currentId, currentTitle, 
		currentDestinations.get(which).getName());
		wtl.launch();
		removeDialog(DIALOG_CHOOSE_LINE);
		finish();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parentView, View v, final int position, long id) {
		// Each list item is a two-element array holding the destination first and its stop second.
		Object[] obj = (Object[]) mClosestStopsAdapter.getItem(position);
		DestinationMessage dm = (DestinationMessage) obj[0];
		ClosestStopsMessage csm = (ClosestStopsMessage) obj[1];
		WaitingTimeLauncher wtl = new WaitingTimeLauncher(this, dm.getLine(), dm.getDestinationCode(), 
		dm.getMode(), csm.getId(), csm.getName(), dm.getName());
		wtl.launch();
		finish();
	}

	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On finger up in map mode, the map centre becomes the query point and triggerLocationSet,
		// seeing stops cleared, starts a new fetch. For example, a centre of 50850000 gives a
		// latitude of 50.85.
		if (ev.getAction() == MotionEvent.ACTION_UP && STIBApplication.getInstance().getClosestMode() && mv != null) {
			int tappedLatitude = mv.getMapCenter().getLatitudeE6();
			int tappedLongitude = mv.getMapCenter().getLongitudeE6();
	
			latitude = (mv.getMapCenter().getLatitudeE6() / 1E6);
			longitude = (mv.getMapCenter().getLongitudeE6() / 1E6);

			stops = null;
			// A fetch starts only if the centre differs from the last touch-up, so plain taps
			// don't refetch.
			if (previousLatitude != tappedLatitude || previousLongitude != tappedLongitude)
				triggerLocationSet();
			
			previousLatitude = tappedLatitude;
			previousLongitude = tappedLongitude;
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * A click on a view this activity listens to switches between map and list.
	 */
	@Override
	public void onClick(View v) {
		toggleViewMode();
	}
}
