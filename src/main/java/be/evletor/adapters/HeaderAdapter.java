package be.evletor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import be.evletor.R;
import be.evletor.util.DirectionImageView;
import be.evletor.util.Log;

import java.util.ArrayList;

/**
 * Generic header for our ListViews
 *
 */
public class HeaderAdapter extends BaseAdapter {

	/**
	 * {@link Context} we are running in
	 */
	protected final Context mContext;

	/**
	 * Layout id of the custom header
	 */
	protected final int headerLayoutId;

	/**
	 * List of headers to display
	 */
	protected final ArrayList<String> headers;

	/**
	 * {@link LayoutInflater} we use to create our views
	 */
	protected final LayoutInflater inflater;

	public HeaderAdapter(final Context ctx, final ArrayList<String> headers, final int headerLayoutId) {
		if (headers != null) { // assign the reference to the new set
			// A non-null list is shared with the caller, so add and clear change the caller's list
			// too.
			this.headers = headers;
		} else {
			this.headers = new ArrayList<String>();
		}

		this.headerLayoutId = headerLayoutId;
		this.inflater = LayoutInflater.from(ctx);
		this.mContext = ctx;
	}

	/**
	 * Add a header to the adapter
	 *
	 * @param header
	 * @param lat
	 * @param lon
	 */
	public void add(final String header, final float lat, final float lon) {
		// Calls length on the header, so a null header throws here before anything is added.
		Log.v(getClass().getName(), "Before: " + header.length());
		this.headers.add(header);
		Log.v(getClass().getName(), "After: " + header.length());
	}

	/**
	 * Clears all internal headers
	 */
	public void clear() {
		this.headers.clear();
	}

	@Override
	public int getCount() {
		return this.headers.size();
	}

	@Override
	public Object getItem(int position) {
		return this.headers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup viewGroup) {
		View v;
		// A new holder and view are created on every call. convertView is never reused.
		final ViewHolder holder = new ViewHolder();

		// A layout id of 0 means no header layout. Instead, a blank spacer row is built with a
		// width of 10 and the standardspacing height, truncated to int.
		if (headerLayoutId != 0) {
			v = inflater.inflate(headerLayoutId, null);
			holder.headerView = (TextView) v.findViewById(R.id.headerTitle);

			// Leading and trailing whitespace is trimmed from the title before display.
			holder.headerView.setText(this.headers.get(position).trim());
			holder.distanceView = (TextView) v.findViewById(R.id.headerDistance);
			holder.random = Math.random();

			v.setTag(holder);
		} else {
			v = new View(mContext);
			// AbsListView.LayoutParams is used because the spacer is placed directly in a list.
			v.setLayoutParams(new AbsListView.LayoutParams(10, (int) mContext.getResources().getDimension(R.dimen.standardspacing)));
		}

		return v;
	}

	/**
	 * Holds references to our view elements
	 */
	static class ViewHolder {
		TextView headerView;
		TextView distanceView;
		double random;

		DirectionImageView directionView;
	}
}
