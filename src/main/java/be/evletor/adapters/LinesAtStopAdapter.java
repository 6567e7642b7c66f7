package be.evletor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import be.evletor.R;
import be.evletor.messages.DestinationMessage;
import be.evletor.renderers.STIBIconView;

import java.util.List;

/**
 * Adapter listing the lines and destinations at a stop
 */
public class LinesAtStopAdapter extends BaseAdapter {

	/**
	 * The {@link List} of {@link DestinationMessage} we are displaying
	 */
	protected List<DestinationMessage> closest = null;

	/**
	 * {@link LayoutInflater} for inflating the correct layout
	 */
	protected LayoutInflater inflater = null;

	/**
	 * {@link Context} we are displaying in
	 */
	protected final Context ctx;

	public LinesAtStopAdapter(final Context ctx, final List<DestinationMessage> closest) {
		this.inflater = LayoutInflater.from(ctx);

		// The list is kept by reference. A null list means no rows.
		this.closest = closest;
		this.ctx = ctx;
	}

	/**
	 * Holds references to the used UI elements
	 */
	static class ViewHolder {
		TextView textView;
		STIBIconView imageView;
	}

	@Override
	public int getCount() {
		return this.closest == null ? 0 : this.closest.size();
	}

	@Override
	public Object getItem(final int position) {
		return this.closest == null ? null : this.closest.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, final View view, final ViewGroup parent) {

		ViewHolder holder = null;
		View v = view;

		// Recycled views are assumed to come from this adapter, so their tag is a ViewHolder.
		if (v == null) {
			v = this.inflater.inflate(R.layout.linesatstopadapter, null);

			holder = new ViewHolder();
			holder.imageView = (STIBIconView) v.findViewById(R.id.lineIcon);
			holder.textView = (TextView) v.findViewById(R.id.lineDestination);

			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		// getItem returns null only for a null list, and then getCount is 0, so this line is not
		// reached.
		final DestinationMessage item = (DestinationMessage) getItem(position);
		holder.textView.setText(item.getName());
		holder.imageView.setLine(item.getLine());
		
		return v;
	}
}
