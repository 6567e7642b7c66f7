/*
 * Lists every stored news item through NewsFeedAdapter over a cursor from the content provider. A
 * tap passes that row's _id to NewsActivity, and onDestroy releases the cursor.
 */
package be.evletor.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.support.v4.widget.CursorAdapter;
import android.widget.ListView;

import be.evletor.R;
import be.evletor.adapters.NewsFeedAdapter;
import be.evletor.application.STIBApplication;

public class NewsListActivity extends ListActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listlayout);
		
		setListAdapter(new NewsFeedAdapter(this, getContentResolver().query(Uri.parse("content://be.evletor.android.provider/item"), null, null, null, null)));
		STIBApplication.getInstance().track("/news");
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The adapter is a CursorAdapter, so its cursor can be moved to the tapped position to
		// read that row's _id.
		Cursor cursor = ((CursorAdapter) getListAdapter()).getCursor();
		cursor.moveToPosition(position);
		String itemId = cursor.getString(cursor.getColumnIndex("_id"));
		
		Intent intent = new Intent(NewsListActivity.this, NewsActivity.class);
		intent.putExtra(NewsActivity.EXTRA_ID, itemId);
		startActivity(intent);
		
		super.onListItemClick(l, v, position, id);
	}

	@Override
	protected void onDestroy() {
		((CursorAdapter) getListAdapter()).changeCursor(null);
		super.onDestroy();
	}
}
