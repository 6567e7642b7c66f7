package be.evletor.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import be.evletor.R;

import java.util.List;

/**
 * Adapter for the headers of the closest stops list
 */
public class ClosestStopsHeaderAdapter extends BaseAdapter {

	/**
	 * {@link LayoutInflater} for inflating the correct layout
	 */
	protected final LayoutInflater inflater;

	/**
	 * The {@link List} of headers we are displaying
	 */
	protected List<String> headers;
	
	/**
	 * The {@link Typeface} we use for the text
	 */
	protected final Typeface face;

	public ClosestStopsHeaderAdapter(final Context ctx, final List<String> headers) {
		this.inflater = LayoutInflater.from(ctx);

		// The list is kept by reference, so later changes to it show after notifyDataSetChanged.
		this.headers = headers;
		this.face = Typeface.createFromAsset(ctx.getAssets(), "fonts/BRUSSELR.TTF");
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return this.headers == null ? 0 : this.headers.size();
	}

	@Override
	public Object getItem(int position) {
		return this.headers == null ? null : this.headers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		ViewHolder holder = null;

		// If there is no view, recreate a new one
		if (view == null) {
			// Recycled views are assumed to come from this method, so their tag is a ViewHolder.
			view = inflater.inflate(R.layout.waitingtimeheader, null);
			holder = new ViewHolder();
			holder.lineDestination = (TextView) view.findViewById(R.id.waitingtimeheader_content);
			holder.lineDestination.setTypeface(this.face);
			holder.lineMinutes = (TextView) view.findViewById(R.id.waitingtimeheader_min);
			holder.lineMinutes.setTypeface(this.face);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// Set the header text
		holder.lineDestination.setText(this.headers.get(position));
		
		return view;
	}

	/**
	 * Holds references to the used UI elements
	 */
	static class ViewHolder {
		TextView lineDestination;
		TextView lineMinutes;
	}
}
