package be.evletor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.support.v4.view.ViewPager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import apistub.ApiServer;

import be.evletor.activity.v2.MainActivity;
import be.evletor.service.STIBService;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.viewpagerindicator.TitlePageIndicator;

import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part in the tests: the web API stand-in on 127.0.0.1:80 (stubs/hosts maps the API's
 * host name there), the services the app starts, and waiting for its background work.
 */
public final class Host {

	/** Kept in the system properties, which every Robolectric sandbox of the JVM shares. */
	private static final String SERVER = "apistub.server";

	/** The stand-in answers as if it were 10:00 today, when every day line runs. */
	public static synchronized void startServer() throws Exception {
		if (System.getProperties().get(SERVER) == null) {
			Clock clock = Clock.fixed(LocalDate.now().atTime(LocalTime.of(10, 0)).atZone(ZoneId.systemDefault()).toInstant(),
					ZoneId.systemDefault());
			ApiServer server = ApiServer.start(80, Paths.get("stubs/api-data.txt"), clock);
			System.getProperties().put(SERVER, (AutoCloseable) server::stop);
		}
	}

	public static synchronized void stopServer() throws Exception {
		AutoCloseable server = (AutoCloseable) System.getProperties().remove(SERVER);
		if (server != null) {
			server.close();
		}
	}

	/**
	 * Runs every STIBService request the app has started so far, as the platform's worker thread
	 * would, then what they posted to the main looper.
	 */
	public static void runStartedServices() throws Exception {
		Method handle = STIBService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (STIBService.class.getName().equals(intent.getComponent().getClassName())) {
				handle.invoke(Robolectric.buildIntentService(STIBService.class, intent).create().get(), intent);
			}
		}
		idle();
	}

	/** Starts the launcher screen afresh and runs the fetches it starts. */
	public static MainActivity startMain() throws Exception {
		ShadowDialog.reset();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		runStartedServices();
		return activity;
	}

	/** The views of a list's rows, its header and footer views left out. */
	public static List<View> rowViews(ListView list) {
		List<View> rows = new ArrayList<View>();
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			rows.add(list.getAdapter().getView(i, null, list));
		}
		return rows;
	}

	/** Each row as the texts of two of its views, joined by " | ". */
	public static List<String> rowTexts(ListView list, int firstId, int secondId) {
		List<String> rows = new ArrayList<String>();
		for (View row : rowViews(list)) {
			rows.add(((TextView) row.findViewById(firstId)).getText() + " | " + ((TextView) row.findViewById(secondId)).getText());
		}
		return rows;
	}

	/**
	 * The items of a sectioned list: section titles in brackets, every other item as the given
	 * function describes it, or left out where it gives null.
	 */
	public static List<String> sectionRows(ListView list, Function<Object, String> describe) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			String row = item instanceof String ? "[" + item + "]" : describe.apply(item);
			if (row != null) {
				rows.add(row);
			}
		}
		return rows;
	}

	/** The titles of the launcher screen's pages, in order. */
	public static List<String> pageTitles(MainActivity main) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewPagerMain);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			titles.add(String.valueOf(pager.getAdapter().getPageTitle(i)));
		}
		return titles;
	}

	/** Contrast ratio of the pager's selected title against the colour behind it (relative luminance, as WCAG counts it). */
	public static double titleContrast(Activity screen) {
		TitlePageIndicator titles = (TitlePageIndicator) screen.findViewById(R.id.viewPagerIndicatorTitles);
		double selected = luminance(titles.getSelectedColor());
		TypedValue window = new TypedValue();
		screen.getTheme().resolveAttribute(android.R.attr.colorBackground, window, true);
		double behind = luminance(titles.getBackground() instanceof ColorDrawable ? ((ColorDrawable) titles.getBackground()).getColor() : window.data);
		return (Math.max(selected, behind) + 0.05) / (Math.min(selected, behind) + 0.05);
	}

	private static double luminance(int color) {
		double[] rgb = { Color.red(color) / 255.0, Color.green(color) / 255.0, Color.blue(color) / 255.0 };
		for (int i = 0; i < 3; i++) {
			rgb[i] = rgb[i] <= 0.03928 ? rgb[i] / 12.92 : Math.pow((rgb[i] + 0.055) / 1.055, 2.4);
		}
		return 0.2126 * rgb[0] + 0.7152 * rgb[1] + 0.0722 * rgb[2];
	}

	/** Has STIBService run one action, as a screen of the app would start it. */
	public static void runService(String action) throws Exception {
		RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), STIBService.class).setAction(action));
		runStartedServices();
	}

	/** Runs the service requests that a background thread of the app starts, once it has. */
	public static void runServicesStartedInBackground() throws Exception {
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		runStartedServices();
	}

	/** The device's position, as its GPS and network providers report it. */
	public static void locate(double latitude, double longitude) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location location = new Location(provider);
			location.setLatitude(latitude);
			location.setLongitude(longitude);
			location.setTime(System.currentTimeMillis());
			location.setAccuracy(20);
			shadowOf(manager).simulateLocation(location);
		}
		idle();
	}

	/** The action bar menu as ABS hands it to the activity. */
	public static <A extends Activity & ActionBarSherlock.OnCreatePanelMenuListener> Menu menu(A activity) {
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	/** Chooses a menu item, as a tap in the action bar would. */
	public static <A extends Activity & ActionBarSherlock.OnMenuItemSelectedListener> boolean select(A activity, Menu menu, int id) {
		boolean handled = activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
		idle();
		return handled;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main looper run until the condition holds; fails after ten seconds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		idle();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting");
			}
			Thread.sleep(20);
			idle();
		}
	}
}
