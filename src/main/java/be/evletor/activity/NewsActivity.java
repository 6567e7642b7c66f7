/*
 * Shows one news item: it reads the row with the given id from the content provider, turns its
 * description into HTML, formats the date range and renders everything in a WebView. The link read
 * from the same row is what the share menu item sends.
 */
package be.evletor.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import be.evletor.R;
import be.evletor.util.DateUtil;
import be.evletor.util.EncodingUtil;
import be.evletor.util.Log;

import com.actionbarsherlock.app.SherlockActivity;

public class NewsActivity extends SherlockActivity {
	public static final String EXTRA_ID = "be.evletor.extra.id";
	private String mLink;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newsactivity);
		
		WebView webViewNews = (WebView) findViewById(R.id.webViewNews);
		
		String id = getIntent().getStringExtra(EXTRA_ID);
		String title, description, startDate, endDate;
		
		// Looks up the single row whose _id equals the id extra.
		Cursor cursor = getContentResolver().query(Uri.parse("content://be.evletor.android.provider/item"), null, "_id=?", new String[] { id }, null);
		// An id that matches no stored item, such as one dropped by a feed refresh, closes the screen.
		if (!cursor.moveToFirst()) {
			cursor.close();
			finish();
			return;
		}
		
		title = cursor.getString(cursor.getColumnIndex("title"));
		description = cursor.getString(cursor.getColumnIndex("description"));
		Log.v(getClass().getName(), "Description: " + description);
		// Text goes through fixEncoding before the description is inspected for HTML.
		title = EncodingUtil.fixEncoding(title);
		description = EncodingUtil.fixEncoding(description);
		// Plain text gets wrapped as a paragraph, for example "Works" becomes "<p>Works</p>"; text
		// that already starts with a tag is left alone.
		if(!description.startsWith("<")) description = "<p>" + description + "</p>";
		Log.v(getClass().getSimpleName(), "Title: " + title + " Description: " + description);
		// Each percent sign becomes the HTML entity, for example "50%" becomes "50&#37;", so the
		// WebView shows it as text.
		description = description.replace("%", "&#37;");
		// A newline before "Arr" or "Hal" becomes a blank line, for example "x\nArr" becomes
		// "x<br/><br/>Arr".
		description = description.replace("\nArr", "<br/><br/>Arr");
		description = description.replace("\nHal", "<br/><br/>Hal");
		startDate = cursor.getString(cursor.getColumnIndex("startdate"));
		endDate = cursor.getString(cursor.getColumnIndex("enddate"));
		mLink = cursor.getString(cursor.getColumnIndex("link"));
		
		// Dates are parsed from the feed format and reformatted; a midnight time " 00:00" is
		// removed so only the date shows.
		startDate = DateUtil.formatDateForInfo(DateUtil.getDateFromRSS(startDate));
		if(startDate!=null && startDate.length()>0) startDate = startDate.replace(" 00:00", "");
		endDate = DateUtil.formatDateForInfo(DateUtil.getDateFromRSS(endDate));
		if(endDate!=null && endDate.length()>0) endDate = endDate.replace(" 00:00", "");
		
		String date;
		// A null or empty end date uses the "from" text with the start date alone; otherwise both
		// dates fill the "from … to" text.
		if(endDate!=null && endDate.length()>0)
			date = String.format(getString(R.string.worksfromto), startDate, endDate);
		else
			date = String.format(getString(R.string.worksfrom), startDate);
		
		webViewNews.loadDataWithBaseURL(null, "<h3>" + title + "</h3>" + "<p>" + date + "</p>"+ description, "text/html", "utf-8", "about:blank");
		// Closed only after every column has been read.
		cursor.close();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_news, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menuItemShare) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// Shares the link stored in onCreate as plain text through the system chooser.
			intent.putExtra(Intent.EXTRA_TEXT, mLink);
			startActivity(intent);
		} else if (itemId == android.R.id.home) {
			finish();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

}
