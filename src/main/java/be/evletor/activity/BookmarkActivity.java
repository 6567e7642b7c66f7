/*
 * Lists saved entries of one kind, favourites or history, and opens waiting times for the entry
 * the user taps. onCreate reads the kind from an intent extra and records a tracking page for it.
 * It then queries the provider's history rows whose entrytype matches, sorting favourites by
 * distance and history newest id first, and gives the cursor to the adapter. A tap moves that same
 * cursor to the clicked position, and the launcher then reads its values from the current row.
 */
package be.evletor.activity;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import be.evletor.R;
import be.evletor.adapters.BookmarkAdapter;
import be.evletor.application.STIBApplication;
import be.evletor.listeners.WaitingTimeLauncher;
import be.evletor.provider.STIBProvider;
import be.evletor.util.Log;

public class BookmarkActivity extends ListActivity {

	public static final String	EXTRA_BOOKMARK_TYPE				= "be.evletor.BOOKMARK_TYPE";
	/**
	 * These two values are passed straight into the entrytype selection, so they must match what
	 * the provider rows store.
	 */
	public static final String	EXTRA_VALUE_BOOKMARK_TYPE_BOOKMARK	= "f";
	public static final String	EXTRA_VALUE_BOOKMARK_TYPE_HISTORY	= "h";

	public static final String EXTRA_LATITUDE					= "be.evletor.LATITUDE";
	public static final String EXTRA_LONGITUDE					= "be.evletor.LONGITUDE";
	
	private String				bookmarkType;

	private BookmarkAdapter		bookmarkAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(getClass().getName(), "BookmarkActivity created");
		bookmarkType = getIntent().getStringExtra(EXTRA_BOOKMARK_TYPE);
		if (bookmarkType.equals(EXTRA_VALUE_BOOKMARK_TYPE_HISTORY)) {
			setTitle(getString(R.string.history));
		}
		
		if (bookmarkType.equals(EXTRA_VALUE_BOOKMARK_TYPE_BOOKMARK)) {
			STIBApplication.getInstance().track("/bookmark");
		} else {
			STIBApplication.getInstance().track("/history");
		}
		Cursor c = getContentResolver().query(STIBProvider.URI_HISTORY, null, "entrytype=?",
				new String[] { bookmarkType },
				bookmarkType.equals(EXTRA_VALUE_BOOKMARK_TYPE_BOOKMARK) ? "distance" : "_id desc");

		bookmarkAdapter = new BookmarkAdapter(this, c);
		bookmarkAdapter.setType(bookmarkType);
		setListAdapter(bookmarkAdapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Cursor c = bookmarkAdapter.getCursor();
		// The launcher reads whichever row the cursor points at, so it must be positioned before
		// loadFromFavoriteHistoryCursor.
		c.moveToPosition(position);

		WaitingTimeLauncher wtl = new WaitingTimeLauncher(this);
		wtl.loadFromFavoriteHistoryCursor(c);
		wtl.launch();
		// History closes once a stop is launched, while the favourites list stays open behind it.
		if (bookmarkType.equals(EXTRA_VALUE_BOOKMARK_TYPE_HISTORY)) this.finish();
	}
	
	@Override
	protected void onDestroy() {
		bookmarkAdapter.changeCursor(null);
		super.onDestroy();
	}
}
