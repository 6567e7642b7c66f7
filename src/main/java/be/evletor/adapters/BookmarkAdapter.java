package be.evletor.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import be.evletor.R;
import be.evletor.renderers.STIBIconView;
import be.evletor.util.Util;

/**
 * Adapter for favorites and last searched stops
 */
public class BookmarkAdapter extends STIBCursorAdapter {
	
	/**
	 * Type codes for setType. Only TYPE_FAVORITES adds the distance suffix in bindView.
	 */
	public static final String TYPE_HISTORY = "h";
	public static final String TYPE_FAVORITES = "f";

	/**
	 * {@link LayoutInflater} instance for inflating new views
	 */
	private LayoutInflater inflater = null;
	
	/**
	 * {@link Typeface} for the text we are going to put in these views
	 */
	private Typeface face = null;
	
	/**
	 * The type of bookmark we are looking at
	 */
	private String type = null;
	
	/**
	 * The typeface is loaded from assets once per adapter and shared by every row it inflates.
	 */
	public BookmarkAdapter(Context ctx, Cursor cr) {
		super(ctx, cr, true);

		this.inflater = LayoutInflater.from(ctx);
		this.face = Typeface.createFromAsset(ctx.getAssets(), "fonts/BRUSSELR.TTF");
	}

	/**
	 * Sets the type of bookmark we are looking at
	 * 
	 * @param	type	The type of bookmark
	 */
	public void setType(String type) {
		this.type = type;
		// Rebinds the visible rows so the distance suffix appears or disappears for the new type.
		notifyDataSetChanged();
	}
	
	/**
	 * Convenience class containing all view elements of our xml layout
	 */
	static class ViewHolder {
		
		/**
		 * TextView for the name of the Halt we are waiting at
		 */
		TextView haltNameView;
		
		/**
		 * Helper view for lines numbers
		 */
		STIBIconView iconView;
		
		/**
		 * Direction of the line
		 */
		TextView destinationView;
		
		/**
		 * View to draw a visual divider
		 */
		View viewDivider;
	}
	
	@Override
	public void bindView(View v, Context ctx, Cursor cr) {
		super.bindView(v, ctx, cr);
		
		// The tag is set in newView, so this cast holds only for views that newView created.
		ViewHolder holder = (ViewHolder) v.getTag();
		
		// The distance is appended only when it is below 20 and the type is favorites. When dst <
		// 20, setType must already have been called, because type starts null and equals is called
		// on it.
		double dst = cr.getFloat(cr.getColumnIndex("distance"));
		
		// Set the correct line number and destination
		holder.iconView.setLine(cr.getString(cr.getColumnIndex("line")));
		holder.haltNameView.setText(cr.getString(cr.getColumnIndex("stopname")) + (dst < 20 && type.equals(TYPE_FAVORITES) ? " (" + Util.convertKilometerDistanceToString(dst) + ")" : ""));
		holder.destinationView.setText(ctx.getString(R.string.todirection) + " " + cr.getString(cr.getColumnIndex("destination")));
		
		// The divider shows only under the first row, and only when the cursor holds more than one
		// row. Every other row sets GONE explicitly so a recycled view cannot keep a visible
		// divider.
		if (cr.getPosition() == 0 && cr.getCount() > 1 && cr.getPosition() != cr.getCount()-1) {
			holder.viewDivider.setVisibility(View.VISIBLE);
		} else {
			holder.viewDivider.setVisibility(View.GONE);
		}
	}
	
	@Override
	public View newView(Context ctx, Cursor cr, ViewGroup parent) {
		View v = inflater.inflate(R.layout.bookmarkitem, null);
		
		ViewHolder holder = new ViewHolder();
		
		holder.iconView = (STIBIconView) v.findViewById(R.id.bookmarkitem_lineIcon);
		holder.haltNameView = (TextView) v.findViewById(R.id.bookmarkitem_lineStopName);
		holder.haltNameView.setTypeface(face);
		holder.destinationView = (TextView) v.findViewById(R.id.bookmarkitem_lineStopDirection);
		holder.destinationView.setTypeface(face);
		holder.viewDivider = v.findViewById(R.id.viewDivider);
		
		v.setTag(holder);
		
		return v;
	}
}
