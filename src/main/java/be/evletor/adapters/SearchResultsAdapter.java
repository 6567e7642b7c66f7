/*
 * Binds search results from a cursor, one row per line and destination, and groups consecutive
 * rows with the same stopid under one header that shows the stop name. Grouping looks only at the
 * previous and next rows, so the rows of a stop must be adjacent in the cursor to share a header.
 * newView caches the child views as tags keyed by their ids, and bindView reads them back instead
 * of searching the layout.
 */
package be.evletor.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import be.evletor.R;
import be.evletor.renderers.STIBIconView;
import be.evletor.util.Log;

public class SearchResultsAdapter extends CursorAdapter {

	private static final int
		ITEM_SINGLE = 0,
		ITEM_TOP = 1,
		ITEM_MIDDLE = 2,
		ITEM_BOTTOM = 3;

	public SearchResultsAdapter(Context context, Cursor c) {
		super(context, c);

	}

	/* (non-Javadoc)
	 * @see android.widget.CursorAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
	 */
	@Override
	public void bindView(View v, Context context, Cursor cursor) {
		
		Log.v(getClass().getName(), "Cursor items count: " + cursor.getCount());
		
		STIBIconView iconView = (STIBIconView) v.getTag(R.id.lineIconNew);
		TextView destinationTextView = (TextView) v.getTag(R.id.destination);
		View headerClosestStops = (View) v.getTag(R.id.header_closeststops);
		TextView headerTitle = (TextView) v.getTag(R.id.headerTitle);
		View content = (View) v.getTag(R.id.waitingtime_content);
		

		iconView.setLine(cursor.getString(cursor.getColumnIndex("line")));
		destinationTextView.setText(cursor.getString(cursor.getColumnIndex("destinationname")));

	
		String currentStop = cursor.getString(cursor.getColumnIndex("stopid"));

		// look at the neighbouring rows to group results by stop
		cursor.moveToPrevious();
		// On the first row, moveToPrevious leaves the cursor before the first row, so beforeStop
		// stays null and the row opens a new group.
		String beforeStop = null;
		if (!cursor.isBeforeFirst()) {
			beforeStop = cursor.getString(cursor.getColumnIndex("stopid"));
		}
		
		int itemType = ITEM_SINGLE;
		// Example with stopids A, A, B: row 0 has no previous row, so it gets a header and, since
		// row 1 is also A, the top background. Row 1 has no header and gets the bottom background
		// because B follows. Row 2 gets a header and the single background because no row follows.
		if (!currentStop.equals(beforeStop)) {
			// Steps back from the previous row to the current one to read its stop name.
			cursor.moveToNext();
			headerTitle.setText(cursor.getString(cursor.getColumnIndex("stopname")));
			headerClosestStops.setVisibility(View.VISIBLE);
			cursor.moveToNext();
			String afterStop = null;
			if (!cursor.isAfterLast()) {
				afterStop = cursor.getString(cursor.getColumnIndex("stopid"));
			}
			if (!currentStop.equals(afterStop)) {
				itemType = ITEM_SINGLE;
			} else {
				itemType = ITEM_TOP;
			}

		} else {

			headerClosestStops.setVisibility(View.GONE);
			cursor.moveToNext();
			cursor.moveToNext();
			String afterStop = null;
			if (!cursor.isAfterLast()) {
				afterStop = cursor.getString(cursor.getColumnIndex("stopid"));
			}
			if (!currentStop.equals(afterStop)) {
				itemType = ITEM_BOTTOM;
			} else {
				itemType = ITEM_MIDDLE;
			}

		}
		// Both branches end one row past the current one; this step returns the cursor to the row
		// being bound.
		cursor.moveToPrevious();
		
		switch (itemType) {
			case ITEM_BOTTOM:
				content.setBackgroundResource(R.drawable.bg_list_item_bottom);
				break;
			case ITEM_MIDDLE:
				content.setBackgroundResource(R.drawable.bg_list_item_middle);
				break;
			case ITEM_TOP:
				content.setBackgroundResource(R.drawable.bg_list_item_top);
				break;
			case ITEM_SINGLE:
				content.setBackgroundResource(R.drawable.bg_list_item_single);
				break;
		}
		
	
	}

	/* (non-Javadoc)
	 * @see android.widget.CursorAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		final LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.searchitem, null);
		TextView destinationTextView = (TextView) v.findViewById(R.id.destination);
		Typeface f = Typeface.createFromAsset(context.getAssets(), "fonts/BRUSSELR.TTF");
		destinationTextView.setTypeface(f);
		
		v.setTag(R.id.lineIconNew, v.findViewById(R.id.lineIconNew));
		v.setTag(R.id.destination, destinationTextView);
		v.setTag(R.id.header_closeststops, v.findViewById(R.id.header_closeststops));
		v.setTag(R.id.headerTitle, v.findViewById(R.id.headerTitle));
		v.setTag(R.id.waitingtime_content, v.findViewById(R.id.waitingtime_content));
		
	    return (v);
		
	}

}
