package be.evletor.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import be.evletor.R;
import be.evletor.messages.ClosestStopsMessage;
import be.evletor.renderers.STIBIconView;
import be.evletor.util.Log;

public class ClosestStopsSectionAdapter extends BaseAdapter {

	public static final int TYPE_DESTINATIONITEM = 25301;

	/**
	 * {@link LayoutInflater} for inflating the correct layout
	 */
	private final LayoutInflater inflater;

	private ClosestStopsMessage closestStop = null;

	/**
	 * The {@link Typeface} we use for the text
	 */
	private final Typeface face;

	public ClosestStopsSectionAdapter(final Context ctx, final ClosestStopsMessage closestStop) {
		this.inflater = LayoutInflater.from(ctx);
		this.closestStop = closestStop;
		// Each section adapter loads its own copy of the typeface.
		this.face = Typeface.createFromAsset(ctx.getAssets(), "fonts/BRUSSELR.TTF");
	}

	@Override
	public int getCount() {
		return this.closestStop == null ? 0 : this.closestStop.getDestinations().size();
	}

	@Override
	public Object getItem(int position) {
		// The item is a two-element array: the destination at this position, then the owning stop
		// message. Callers must unpack it in that order.
		return this.closestStop == null ? null : new Object[] { closestStop.getDestinations().get(position), closestStop };
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return TYPE_DESTINATIONITEM;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		View view = convertView;
		ViewHolder holder = null;

		// If there is no reusable view, create a new one
		if (view == null || view.getId() != R.id.waitingtime_content) {
			view = inflater.inflate(R.layout.destinationitem, null);
			holder = new ViewHolder();
			holder.lineIconNew = (STIBIconView) view.findViewById(R.id.lineIconNew);
			holder.destinationText = (TextView) view.findViewById(R.id.destination);
			holder.destinationText.setTypeface(this.face);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// Set the text and line number
		holder.lineIconNew.setLine(closestStop.getDestinations().get(position).getLine());
		holder.destinationText.setText(closestStop.getDestinations().get(position).getName());

		/**
		 * The background of the view must differ for a single, first, middle or last item, so set it up
		 */
		if (closestStop.getDestinations().size() == 1) {
			view.setBackgroundResource(R.drawable.bg_list_item_single);
		} else if (position == 0) {
			view.setBackgroundResource(R.drawable.bg_list_item_top);
		} else if (position > 0 && position < closestStop.getDestinations().size() - 1) {
			view.setBackgroundResource(R.drawable.bg_list_item_middle);
		} else {
			view.setBackgroundResource(R.drawable.bg_list_item_bottom);
		}

		Log.v(getClass().getName(), "ID: " + view.getId());

		return view;
	}

	/**
	 * Holds references to the used UI elements
	 */
	static class ViewHolder {
		TextView destinationText;
		STIBIconView lineIconNew;
	}
}
