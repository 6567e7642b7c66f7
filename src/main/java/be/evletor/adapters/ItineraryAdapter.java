/*
 * Binds cursor rows of stops along one line's itinerary to list items. newView inflates the item
 * and caches its views in a ViewHolder tag, and bindView fills them from the presence, stopname
 * and distance columns. The icon shape follows the row's place in the cursor, and every icon shows
 * the line given to the constructor. setLocation stores a new position and asks the list to
 * redraw.
 */
package be.evletor.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import be.evletor.R;
import be.evletor.renderers.FavoriteButton;
import be.evletor.renderers.ItineraryIconView;
import be.evletor.util.Log;

public class ItineraryAdapter extends STIBCursorAdapter {

	protected LayoutInflater inflater = null;
	protected Typeface face = null;
	protected Typeface boldFace = null;
	protected String mode = null;
	protected String line = null;
	protected Location location = null;

	public Location getLocation() {
		return this.location;
	}

	/**
	 * Passing null clears the location. In both cases the list is told to redraw.
	 */
	public void setLocation(Location location) {
		if (location != null) {
			Log.v(getClass().getSimpleName(), "Location set to " + location);
		}

		this.location = location;
		this.notifyDataSetChanged();
	}

	public ItineraryAdapter(Context ctx, Cursor cr, String mode, String line, Location gps) {
		super(ctx, cr, true);

		this.inflater = LayoutInflater.from(ctx);
		this.face = Typeface.createFromAsset(ctx.getAssets(), "fonts/BRUSSELR.TTF");
		this.boldFace = Typeface.createFromAsset(ctx.getAssets(), "fonts/BRUSSELB.TTF");
		this.mode = mode;
		this.line = line;

		this.location = gps;
	}

	static class ViewHolder {
		ItineraryIconView position;
		TextView stopname;
		FavoriteButton favorite;
	}

	@Override
	public View newView(Context ctx, Cursor cr, ViewGroup parent) {
		View v = this.inflater.inflate(R.layout.itineraryitem, null);

		ViewHolder holder = new ViewHolder();
		holder.position = (ItineraryIconView) v.findViewById(R.id.positionIcon);
		holder.stopname = (TextView) v.findViewById(R.id.destination);
		holder.stopname.setTypeface(this.face);

		v.setTag(holder);

		return v;
	}

	@Override
	public void bindView(View v, Context ctx, Cursor cr) {
		super.bindView(v, ctx, cr);

		ViewHolder holder = (ViewHolder) v.getTag();
		// Only the exact text TRUE marks a stop as busy. A null or any other value leaves it not
		// busy.
		holder.position.setBusy("TRUE".equals(cr.getString(cr.getColumnIndex("presence"))));

		// First, last or intermediate stop icon
		if (cr.getPosition() == 0) {
			// A cursor with a single row gets the top icon, because position 0 is checked before
			// the last-row test.
			holder.position.setType(ItineraryIconView.POSITION_TOP);
		} else if (cr.getPosition() == cr.getCount() - 1) {
			holder.position.setType(ItineraryIconView.POSITION_BOTTOM);
		} else {
			holder.position.setType(ItineraryIconView.POSITION_MIDDLE);
		}

		holder.position.setLine(this.line);

		holder.stopname.setText(cr.getString(cr.getColumnIndex("stopname")));

		// The distance value is in kilometres, since 0.250 stands for 250 m in the check below.
		Double distance = cr.getDouble(cr.getColumnIndex("distance"));
		Log.v(getClass().getName(), "Distance: " + distance);

		// Stops closer than 250 m are shown in bold
		if (distance > 0 && distance < 0.250) {
			holder.stopname.setTypeface(this.boldFace);
		} else {
			// The regular face must be set back explicitly, because recycled views could otherwise
			// keep the bold face of an earlier row.
			holder.stopname.setTypeface(face);
		}
	}
}
