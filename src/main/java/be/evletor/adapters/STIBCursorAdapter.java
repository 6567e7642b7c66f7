/*
 * Base for cursor adapters whose rows take a rounded background by position: single when the
 * cursor holds one row, top for the first row, bottom for the last and middle otherwise.
 * Subclasses supply newView, and a subclass that overrides bindView must call this one to keep the
 * backgrounds; an empty cursor sets none.
 */
package be.evletor.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;

import be.evletor.R;

public abstract class STIBCursorAdapter extends CursorAdapter {

	public STIBCursorAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
	}

	public STIBCursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
	}


	@Override
	public void bindView(View view, Context context, Cursor c) {
		if (c.getCount() == 1) {
			view.setBackgroundResource(R.drawable.bg_list_item_single);
		} else {
			if (c.getCount() > 0) {
				if (c.getPosition() == 0) {
					view.setBackgroundResource(R.drawable.bg_list_item_top);
				} else {
					if (c.getPosition() == c.getCount() -1) {
						view.setBackgroundResource(R.drawable.bg_list_item_bottom);
					} else {
						view.setBackgroundResource(R.drawable.bg_list_item_middle);
					}
				}
			}
		}

	}

}
