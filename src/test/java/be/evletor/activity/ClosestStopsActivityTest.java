/*
 * Exercises the closest-stops screen under Robolectric. Most tests build the activity, send a
 * location fix through Host, and wait until the list adapter holds section headers. They then
 * check the list, the MyOverlay items on the map, the started intents and the dialogs. The
 * remaining tests call ClosestStopParser and Util directly with hand-built input. The failure test
 * stops the server and restarts it in finally, so later tests still find it running.
 */
package be.evletor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import be.evletor.Host;
import be.evletor.R;
import be.evletor.activity.v2.MainActivity;
import be.evletor.application.STIBApplication;
import be.evletor.messages.ClosestStopsMessage;
import be.evletor.parsers.ClosestStopParser;
import be.evletor.util.MyOverlay;
import be.evletor.util.Util;

import com.actionbarsherlock.view.Menu;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ClosestStopsActivityTest {

	/** Beside Place Royale. */
	private static final double LATITUDE = 50.8466;
	/**
	 * Paired with LATITUDE, this point is about 7 m from Place Royale, which the title assertions
	 * below depend on.
	 */
	private static final double LONGITUDE = 4.3529;

	/**
	 * Runs before each test so that the fetches the activity tests trigger get an answer.
	 */
	@Before
	public void server() throws Exception {
		Host.startServer();
	}

	/**
	 * findViewById returns a plain View, so the cast relies on the layout declaring a ListView
	 * under this id.
	 */
	private static ListView list(ClosestStopsActivity activity) {
		return (ListView) activity.findViewById(R.id.closeststopslistview);
	}

	/**
	 * Only String items count, because the adapter mixes section headers with row items, so this
	 * yields one entry per stop. A null adapter before the first load gives an empty list instead
	 * of throwing, which the waitFor conditions rely on.
	 */
	private static List<String> sectionTitles(ListView list) {
		List<String> titles = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof String) {
				titles.add((String) adapter.getItem(i));
			}
		}
		return titles;
	}

	/**
	 * Returns the first MyOverlay among the map's overlays, skipping other overlay types, or null
	 * when none has been added yet.
	 */
	private static MyOverlay stopsOverlay(ClosestStopsActivity activity) {
		for (Overlay overlay : ((MapView) activity.findViewById(R.id.closestStopsMapView)).getOverlays()) {
			if (overlay instanceof MyOverlay) {
				return (MyOverlay) overlay;
			}
		}
		return null;
	}

	/**
	 * Sets up the activity before sending the fix, so the screen is already waiting for its first
	 * location. waitFor returns once at least one section title is present, that is, once the
	 * fetch has filled the adapter.
	 */
	private static ClosestStopsActivity locatedAndLoaded() throws Exception {
		ClosestStopsActivity activity = Robolectric.buildActivity(ClosestStopsActivity.class).setup().get();
		Host.locate(LATITUDE, LONGITUDE);
		Host.waitFor(() -> sectionTitles(list(activity)).size() > 0);
		return activity;
	}

	@Test
	public void firstFixShowsTheClosestStopsOnTheMapAndInTheList() throws Exception {
		ClosestStopsActivity activity = locatedAndLoaded();

		List<String> titles = sectionTitles(list(activity));
		// The closest-stops screen shows eight stops here, and the first is the one nearest the
		// fix.
		assertEquals(8, titles.size());
		assertEquals("Place Royale (±7m)", titles.get(0));
		// Either of two stops is accepted in second place, so this check does not fix their
		// relative order.
		assertTrue(titles.get(1), titles.get(1).startsWith("Musée (±") || titles.get(1).startsWith("Hôtel de Ville (±"));
		// The map carries one item per listed stop.
		assertEquals(8, stopsOverlay(activity).size());
		MapView map = (MapView) activity.findViewById(R.id.closestStopsMapView);
		assertEquals(View.VISIBLE, map.getVisibility());
		// Framed around every stop: the span covers the furthest one.
		assertTrue(map.getLatitudeSpan() > 10000);

		// Place Royale's first row: its first line and direction.
		shadowOf(list(activity)).performItemClick(1);
		// Row 0 is Place Royale's header, so row 1 is the first row below it. Clicking it starts
		// WaitingTimeActivity for halt 1003 and also finishes this screen.
		Intent waiting = shadowOf(activity).getNextStartedActivity();
		assertEquals(WaitingTimeActivity.class.getName(), waiting.getComponent().getClassName());
		assertEquals("1003", waiting.getStringExtra("be.evletor.HALTNUMBER"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void focusedMapItemOpensTheLineChooser() throws Exception {
		ClosestStopsActivity activity = locatedAndLoaded();
		MyOverlay overlay = stopsOverlay(activity);
		// Focusing a map item opens an alert dialog titled with the stop name and distance. Entry
		// 0 then starts waiting times with both the halt number and the halt name.
		overlay.setFocus(overlay.getItem(0));
		ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Place Royale (±7m)", String.valueOf(chooser.getTitle()));
		chooser.clickOnItem(0);
		Intent waiting = shadowOf(activity).getNextStartedActivity();
		assertEquals("1003", waiting.getStringExtra("be.evletor.HALTNUMBER"));
		assertEquals("Place Royale (±7m)", waiting.getStringExtra("be.evletor.HALTNAME"));
	}

	@Test
	public void menuTogglesListAndMapAndSatellite() throws Exception {
		ClosestStopsActivity activity = locatedAndLoaded();
		// The toggle item is titled List while the map is shown, and Map after switching.
		Menu menu = Host.menu(activity);
		assertEquals("List", menu.findItem(ClosestStopsActivity.MENU_TOGGLE).getTitle().toString());

		Host.select(activity, menu, ClosestStopsActivity.MENU_TOGGLE);
		// The chosen mode is stored on the application object, and false means list mode here.
		assertFalse(STIBApplication.getInstance().getClosestMode());
		assertEquals(View.VISIBLE, list(activity).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.closestStopsMapView).getVisibility());
		assertEquals("Map", menu.findItem(ClosestStopsActivity.MENU_TOGGLE).getTitle().toString());

		MapView map = (MapView) activity.findViewById(R.id.closestStopsMapView);
		Host.select(activity, menu, ClosestStopsActivity.MENU_MAP);
		// MENU_MAP switches the map to satellite even while the list is the visible view.
		assertTrue(map.isSatellite());

		// The choice is kept: a new screen opens on the list.
		ClosestStopsActivity again = locatedAndLoaded();
		// The new activity reads the stored mode, so it opens with the list visible and the map
		// hidden.
		assertEquals(View.VISIBLE, list(again).getVisibility());
		// The home item is added by hand to the first screen's menu and then selected on the
		// second screen, which finishes it.
		menu.add(0, android.R.id.home, 0, "home");
		Host.select(again, menu, android.R.id.home);
		assertTrue(again.isFinishing());
	}

	@Test
	public void listPausedBeforeTheFirstFixLoadsOnceResumed() throws Exception {
		// Starts in list mode and pauses and resumes before any fix arrives. The check is that the
		// fix sent afterwards still fills the list.
		STIBApplication.getInstance().setClosestMode(false);
		ActivityController<ClosestStopsActivity> controller = Robolectric.buildActivity(ClosestStopsActivity.class).setup();
		controller.pause().resume();
		Host.locate(LATITUDE, LONGITUDE);
		Host.waitFor(() -> sectionTitles(list(controller.get())).size() > 0);
		assertEquals("Place Royale (±7m)", sectionTitles(list(controller.get())).get(0));
	}

	@Test
	public void emptyValuesCostOnlyTheirHaltOrField() {
		// Halt 1003 has an empty latitude and Parc has an empty id. One of Parc's destinations has
		// an empty destcode and name, and the other has an empty line.
		List<ClosestStopsMessage> halts = new ClosestStopParser(new ByteArrayInputStream(("<halts>"
				+ "<halt><id>1003</id><name>Place Royale</name><latitude></latitude><longitude>4.3528</longitude>"
				+ "<destinations><destination><line>38</line><destcode>2</destcode><mode>B</mode><name>Beau Site</name></destination></destinations></halt>"
				+ "<halt><id></id><name>Parc</name><latitude>50.846</latitude><longitude>4.365</longitude><destinations>"
				+ "<destination><line>1</line><destcode></destcode><mode>M</mode><name></name></destination>"
				+ "<destination><line></line><destcode>1</destcode><mode>M</mode><name>X</name></destination></destinations></halt>"
				+ "</halts>").getBytes(StandardCharsets.UTF_8))).parse();
		// Only Parc survives: an empty latitude drops halt 1003, but an empty id does not drop
		// Parc.
		assertEquals(1, halts.size());
		assertEquals("Parc", halts.get(0).getName());
		assertEquals(1, halts.get(0).getDestinations().size());
		assertEquals("1", halts.get(0).getDestinations().get(0).getLine());
	}

	@Test
	public void nearbyModeUsesTheGivenPositionAndKeepsStopsWithin300m() throws Exception {
		// Nearby mode takes its position from these extras, so the list loads without any
		// Host.locate call.
		Intent nearby = new Intent(RuntimeEnvironment.getApplication(), ClosestStopsActivity.class)
				.putExtra(ClosestStopsActivity.EXTRA_NEARBY_STOPS, true).putExtra(ClosestStopsActivity.EXTRA_LATITUDE, LATITUDE)
				.putExtra(ClosestStopsActivity.EXTRA_LONGITUDE, LONGITUDE);
		ClosestStopsActivity activity = Robolectric.buildActivity(ClosestStopsActivity.class, nearby).setup().get();
		Host.waitFor(() -> sectionTitles(list(activity)).size() > 0);
		List<String> titles = sectionTitles(list(activity));
		// Only three stops lie within 300 m of the given point, against eight in the normal
		// closest-stops mode.
		assertEquals(3, titles.size());
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// No location updates are requested from LocationManager in this mode.
		assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void failedFetchHidesTheProgressAndShowsTheError() throws Exception {
		// With the server stopped before the fix, the stops fetch fails.
		Host.stopServer();
		// finally restarts the server even when an assertion below fails.
		try {
			ClosestStopsActivity activity = Robolectric.buildActivity(ClosestStopsActivity.class).setup().get();
			Host.locate(LATITUDE, LONGITUDE);
			Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			assertEquals("Error", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
			// The bottom progress indicator is hidden once the error is shown.
			assertEquals(View.INVISIBLE, activity.findViewById(R.id.bottomProgress).getVisibility());
		} finally {
			Host.startServer();
		}
	}

	@Test
	public void nowPageShowsWaitingTimesAtTheClosestStops() throws Exception {
		// Enabled before MainActivity builds its pages, so page 0 is the Now page.
		STIBApplication.getInstance().setNowEnabled(true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs the services MainActivity started during setup.
		Host.runStartedServices();
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) main.findViewById(R.id.viewPagerMain);
		assertEquals("Now", pager.getAdapter().getPageTitle(0));
		// Child 0 of the pager is the Now page's view, and its list uses android.R.id.list.
		ListView now = (ListView) pager.getChildAt(0).findViewById(android.R.id.list);
		Host.locate(LATITUDE, LONGITUDE);
		// One section per stop, for the six closest stops.
		Host.waitFor(() -> sectionTitles(now).size() == 6);
		// Titles on this page are plain stop names, without the ±distance suffix the closest-stops
		// screen adds.
		assertTrue(sectionTitles(now).contains("Place Royale"));
	}

	@Test
	public void sortByClosestOrdersByDistanceAndDropsStopsPastTheMaximum() {
		List<ClosestStopsMessage> stops = new ArrayList<ClosestStopsMessage>();
		stops.add(stop("far", 50.8600, 4.3610));
		stops.add(stop("near", 50.8474, 4.3549));
		stops.add(stop("here", 50.8466, 4.3528));
		// With a null maximum, every stop is kept, sorted nearest first, and each gets its
		// distance set in kilometres. For near: 0.0008° of latitude is about 0.089 km and 0.0020°
		// of longitude is about 0.141 km, giving √(0.089² + 0.141²) ≈ 0.17 km.
		List<ClosestStopsMessage> all = Util.sortByClosest(LATITUDE, LONGITUDE, stops, null);
		List<String> names = new ArrayList<String>();
		for (ClosestStopsMessage stop : all) {
			names.add(stop.getName());
		}
		assertEquals(List.of("here", "near", "far"), names);
		assertEquals(0.17, all.get(1).getDistance(), 0.01);

		// With a maximum of 300, far is dropped, being about 1.5 km away on latitude alone, while
		// here and near (0.17 km) stay.
		List<ClosestStopsMessage> within = Util.sortByClosest(LATITUDE, LONGITUDE, stops, 300);
		assertEquals(2, within.size());
		// A null list gives null back rather than an empty list.
		assertNull(Util.sortByClosest(LATITUDE, LONGITUDE, null, null));
	}

	@Test
	public void distanceTextInMetresUpToOneKilometre() {
		// Distances up to and including 1 km are shown in whole metres (0.25 → 250, 1.0 → 1000).
		// Beyond that they are shown in kilometres with one decimal, so 1.26 becomes 1.3.
		assertEquals("±250m", Util.convertKilometerDistanceToString(0.25));
		assertEquals("±1000m", Util.convertKilometerDistanceToString(1.0));
		assertEquals("±1.3km", Util.convertKilometerDistanceToString(1.26));
	}

	/**
	 * Sets only the name and coordinates. The setters take the coordinates as strings, hence
	 * String.valueOf.
	 */
	private static ClosestStopsMessage stop(String name, double latitude, double longitude) {
		ClosestStopsMessage stop = new ClosestStopsMessage();
		stop.setName(name);
		stop.setLatitude(String.valueOf(latitude));
		stop.setLongitude(String.valueOf(longitude));
		return stop;
	}
}
