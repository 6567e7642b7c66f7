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

public class LinesAdapter extends STIBCursorAdapter {

	/**
	 * {@link LayoutInflater} instance for inflating new views
	 */
	private LayoutInflater inflater = null;

	/**
	 * {@link Typeface} for the text we are going to put in these views
	 */
	private Typeface face = null;

	public LinesAdapter(final Context ctx, final Cursor cr) {
		super(ctx, cr, true);

		this.inflater = LayoutInflater.from(ctx);
		// The typeface is loaded once and applied to both destination views in newView.
		this.face = Typeface.createFromAsset(ctx.getAssets(), "fonts/BRUSSELR.TTF");
	}

	/**
	 * Convenience class containing all view elements of our xml layout
	 */
	static class ViewHolder {

		/**
		 * First destination of the line
		 */
		TextView destination1;

		/**
		 * Second destination of the line
		 */
		TextView destination2;

		/**
		 * View to draw a visual divider
		 */
		View viewDivider;

		/**
		 * Our line icon
		 */
		STIBIconView lineIconNew;
	}

	@Override
	public void bindView(final View v, final Context ctx, final Cursor cr) {
		super.bindView(v, ctx, cr);

		final ViewHolder holder = (ViewHolder) v.getTag();

		// Set the correct direction
		holder.destination1.setText(cr.getString(cr.getColumnIndex("destination1")));
		holder.destination2.setText(cr.getString(cr.getColumnIndex("destination2")));
		// The line icon takes its value from the id column.
		holder.lineIconNew.setLine(cr.getString(cr.getColumnIndex("id")));

		// The divider shows only under the first row of a multi-row cursor. Every other row sets
		// GONE so recycled views cannot keep a visible divider.
		if (cr.getPosition() == 0 && cr.getCount() > 1 && cr.getPosition() != cr.getCount() - 1) {
			holder.viewDivider.setVisibility(View.VISIBLE);
		} else {
			holder.viewDivider.setVisibility(View.GONE);
		}
	}

	@Override
	public View newView(final Context ctx, final Cursor cr, final ViewGroup parent) {
		final ViewHolder holder = new ViewHolder();
		// The holder built here is what bindView reads from the tag.
		final View v = this.inflater.inflate(R.layout.linedescriptionitem, null);
		holder.destination1 = (TextView) v.findViewById(R.id.from);
		holder.destination1.setTypeface(this.face);
		holder.destination2 = (TextView) v.findViewById(R.id.to);
		holder.destination2.setTypeface(this.face);
		holder.lineIconNew = (STIBIconView) v.findViewById(R.id.lineIconNew);
		holder.viewDivider = v.findViewById(R.id.viewDivider);

		v.setTag(holder);

		return v;
	}
}
