/*
 * Robolectric tests, run under the French locale, for the news feature. They check that the news
 * tab of the main pager and the legacy list show the feed's two items, and that a click opens the
 * item screen, whose web page, share action and home action are checked. They also check that the
 * item provider limits how often it starts a feed fetch, that persisting a parsed feed replaces
 * the stored items, and how RSS dates are parsed and formatted. Every test starts with
 * Host.startServer. newsPage moves the pager to the news tab and waits until the started services
 * have filled two rows before handing back the list.
 */
package be.evletor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ListView;

import be.evletor.Host;
import be.evletor.R;
import be.evletor.activity.v2.MainActivity;
import be.evletor.fragment.NewsListFragment;
import be.evletor.parsers.RSSFeedParser;
import be.evletor.pojo.RSSFeed;
import be.evletor.util.DateUtil;

import com.actionbarsherlock.view.Menu;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr")
public class NewsTest {

	/**
	 * Content URI of the stored news items; each row's _id is the item's link, which the
	 * persisting test queries by.
	 */
	private static final Uri ITEMS = Uri.parse("content://be.evletor.android.provider/item");

	@Before
	public void server() throws Exception {
		Host.startServer();
	}

	/** Each row as its title and its dates. */
	private static List<String> rows(ListView list) {
		// Each row becomes the title and the date text, read by the assertions as "title | date",
		// for example "Marché de Noël | Works from samedi 05/12/2026".
		return Host.rowTexts(list, R.id.textViewTitle, R.id.textViewDate);
	}

	private static ListView newsPage(MainActivity main) throws Exception {
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewPagerMain);
		// Checks that tab 2 is the news page before selecting it, so a change in tab order fails
		// here instead of reading the wrong fragment.
		assertEquals("Info", pager.getAdapter().getPageTitle(2));
		pager.setCurrentItem(2);
		// Lets the pager create the fragment for tab 2 before its list view is taken from the
		// adapter.
		Host.idle();
		ListView list = ((NewsListFragment) ((MainActivity.MainAdapter) pager.getAdapter()).getItem(2)).getListView();
		// The list fills only after the started services have run; the wait ends once exactly two
		// rows are present, one per item.
		Host.runStartedServices();
		Host.waitFor(() -> rows(list).size() == 2);
		return list;
	}

	@Test
	public void newsPageListsTheFeedAndAnItemOpensAndShares() throws Exception {
		MainActivity main = Host.startMain();
		ListView list = newsPage(main);
		assertEquals(List.of("Travaux place Royale | Works from lundi 14/12/2026 08:00 to jeudi 24/12/2026 18:00",
				"Marché de Noël | Works from samedi 05/12/2026"), rows(list));

		// The spacers above and below the items open nothing.
		shadowOf(list).performItemClick(0);
		// Position 0 and the last position are the spacers around the items.
		shadowOf(list).performItemClick(list.getCount() - 1);
		// Neither spacer click started an activity, so the first real item sits at position 1.
		assertNull(shadowOf(main).getNextStartedActivity());
		shadowOf(list).performItemClick(1);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(NewsActivity.class.getName(), open.getComponent().getClassName());
		NewsActivity news = Robolectric.buildActivity(NewsActivity.class, open).setup().get();
		// The HTML given to loadDataWithBaseURL holds the title in an h3, then the date line, then
		// the item's description.
		String page = shadowOf((WebView) news.findViewById(R.id.webViewNews)).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.startsWith("<h3>Travaux place Royale</h3><p>Works from lundi 14/12/2026 08:00 to jeudi 24/12/2026 18:00</p>"));
		assertTrue(page, page.contains("Les trams sont déviés par le Parc."));

		Menu menu = Host.menu(news);
		Host.select(news, menu, R.id.menuItemShare);
		Intent share = shadowOf(news).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("http://m.evletor.be/news/1", share.getStringExtra(Intent.EXTRA_TEXT));
		// The home item is added to the menu by hand so it can be selected; selecting it must
		// finish the item screen.
		menu.add(0, android.R.id.home, 0, "home");
		Host.select(news, menu, android.R.id.home);
		assertTrue(news.isFinishing());

		// An item that a refresh has dropped closes its screen.
		Intent dropped = new Intent(open).putExtra(NewsActivity.EXTRA_ID, "http://m.evletor.be/news/gone");
		// An id that matches no stored item makes the screen finish during setup instead of
		// showing an empty page.
		assertTrue(Robolectric.buildActivity(NewsActivity.class, dropped).setup().get().isFinishing());
	}

	@Test
	@Config(qualifiers = "nl")
	public void dutchNewsInTheLegacyList() throws Exception {
		// The legacy list activity fills itself the same way: its started services run, then the
		// test waits for two rows.
		NewsListActivity activity = Robolectric.buildActivity(NewsListActivity.class).setup().get();
		Host.runStartedServices();
		Host.waitFor(() -> rows(activity.getListView()).size() == 2);
		assertTrue(rows(activity.getListView()).get(0).startsWith("Werken Koningsplein | "));
		shadowOf(activity.getListView()).performItemClick(1);
		Intent open = shadowOf(activity).getNextStartedActivity();
		// In this list position 1 opens the second item (news/2), so it has no spacer above the
		// first row as the pager list does; the id extra carries the item's link.
		assertEquals("http://m.evletor.be/news/2", open.getStringExtra(NewsActivity.EXTRA_ID));
	}

	@Test
	public void feedIsFetchedAtMostOnceEveryTenSeconds() {
		// Two queries in quick succession start only one fetch service; the second falls inside
		// the ten-second window, so the second getNextStartedService finds nothing.
		RuntimeEnvironment.getApplication().getContentResolver().query(ITEMS, null, null, null, null).close();
		RuntimeEnvironment.getApplication().getContentResolver().query(ITEMS, null, null, null, null).close();
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void feedParsingAndPersistingReplacesTheItems() throws Exception {
		RSSFeedParser parser = new RSSFeedParser("unused");
		RSSFeed feed = parser.parseXml("<rss><channel><title>News</title><item><title>A</title><description>First</description>"
				+ "<startdate>Mon, 14 Dec 2026 08:00:00 +0100</startdate><link>http://x/1</link></item>"
				+ "<item><title>B</title><description>Second</description><startdate>Tue, 15 Dec 2026 00:00:00 +0100</startdate>"
				+ "<enddate>Wed, 16 Dec 2026 00:00:00 +0100</enddate><link>http://x/2</link></item></channel></rss>");
		// The first persist stores items A and B, keyed by their links.
		feed.persist(RuntimeEnvironment.getApplication());
		feed = parser.parseXml("<rss><channel><item><title>0800</title><description>Third</description>"
				+ "<startdate>Mon, 14 Dec 2026 08:00:00 +0100</startdate><link>http://x/3</link></item></channel></rss>");
		// The second persist replaces the stored items instead of adding to them: afterwards only
		// the x/3 row matches "_id like 'http%'", so A and B are gone.
		feed.persist(RuntimeEnvironment.getApplication());
		// The title "0800" is kept as a string, and the missing enddate is stored as null.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ITEMS, null, "_id=?", new String[] { "http://x/3" }, null)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals("0800", c.getString(c.getColumnIndex("title")));
			assertNull(c.getString(c.getColumnIndex("enddate")));
		}
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ITEMS, null, "_id like 'http%'", null, null)) {
			assertEquals(1, c.getCount());
		}
	}

	@Test
	public void rssDatesDropTheirZoneAndFormatWithTheDayName() {
		Calendar date = Calendar.getInstance();
		// The +0100 zone is dropped: 07:30 in the feed reads back as hour 7 in the default time
		// zone, without any shift.
		date.setTime(DateUtil.getDateFromRSS("Sat, 05 Dec 2026 07:30:00 +0100"));
		assertEquals(2026, date.get(Calendar.YEAR));
		assertEquals(Calendar.DECEMBER, date.get(Calendar.MONTH));
		assertEquals(7, date.get(Calendar.HOUR_OF_DAY));
		assertEquals("samedi 05/12/2026 07:30", DateUtil.formatDateForInfo(date.getTime()));
		// Text that cannot be parsed gives null, and formatting null gives an empty string, so the
		// two calls can be chained without a null check.
		assertNull(DateUtil.getDateFromRSS("not a date at all"));
		assertEquals("", DateUtil.formatDateForInfo(null));
	}
}
