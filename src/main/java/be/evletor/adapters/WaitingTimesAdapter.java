/*
 * Feeds a list view with waiting-time rows, each showing a line icon, a destination, the minutes
 * and an optional message, with the destination and minutes drawn in a font loaded from the app's
 * assets. When the list is null or empty but a line was given, it shows one placeholder row with
 * that line's icon and a "realtime unavailable" label instead. setWaitingTimes swaps the data and
 * tells observers to redraw. getView reuses rows through a ViewHolder kept in the view tag, then
 * picks a single, top, middle or bottom background from the position and the count.
 */
package be.evletor.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import be.evletor.R;
import be.evletor.model.WaitingTime;
import be.evletor.renderers.STIBIconView;

import java.util.List;

public class WaitingTimesAdapter extends BaseAdapter {

	private List<WaitingTime> mWaitingTimes;

	private LayoutInflater inflater;

	@SuppressWarnings("unused")
	private static final String SEPARATOR = "separator";

	private Typeface face;

	private String mLine;

	public WaitingTimesAdapter(Context context, List<WaitingTime> waitingTimes, String line) {
		inflater = LayoutInflater.from(context);
		setWaitingTimes(waitingTimes);
		// The font is loaded once per adapter and applied to every newly inflated row in getView.
		this.face = Typeface.createFromAsset(context.getAssets(), "fonts/BRUSSELR.TTF");
		this.mLine = line;
	}

	public void setWaitingTimes(List<WaitingTime> waitingTimes) {
		this.mWaitingTimes = waitingTimes;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Three cases: no line and no data gives 0 rows; a line but null or empty data gives 1
		// placeholder row; otherwise one row per waiting time. Example: line "5" with a null list
		// gives 1.
		return (mLine == null && (mWaitingTimes == null || mWaitingTimes.size() == 0)) ? 0 : (mLine != null && (mWaitingTimes == null || mWaitingTimes.size() == 0)) ? 1 : mWaitingTimes == null ? 0 : mWaitingTimes.size();
	}

	@Override
	public Object getItem(int position) {
		// Null for an empty or null list is what makes getView draw the placeholder for position
		// 0.
		return (mWaitingTimes == null || mWaitingTimes.size() == 0) ? null : mWaitingTimes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		final WaitingTime msg = (WaitingTime) getItem(position);

		// try to reuse the old view
		if (convertView == null || convertView.getId() != R.id.waitingtime_content) {
			convertView = inflater.inflate(R.layout.waitingtimeitem, null);

			viewHolder = new ViewHolder();
			viewHolder.imageViewNew = (STIBIconView) convertView.findViewById(R.id.lineIconNew);
			viewHolder.destinationView = (TextView) convertView.findViewById(R.id.destination);
			viewHolder.destinationView.setTypeface(face);
			viewHolder.minutesView = (TextView) convertView.findViewById(R.id.minutes);
			viewHolder.minutesView.setTypeface(face);
			viewHolder.messageView = (TextView) convertView.findViewById(R.id.message);

			// The holder is kept in the tag so that the reuse branch can find the child views
			// without looking them up again.
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		if (msg != null) {
			viewHolder.imageViewNew.setLine(msg.line);
			viewHolder.destinationView.setText(msg.destination);
			viewHolder.minutesView.setText(msg.minutes);
			viewHolder.messageView.setText(msg.message);
			// The message line collapses when the waiting time has no message, so rows without one
			// stay short.
			viewHolder.messageView.setVisibility(msg.message != null ? View.VISIBLE : View.GONE);
		} else {
			// only line
			viewHolder.imageViewNew.setLine(mLine);
			viewHolder.destinationView.setText(R.string.label_realtime_unavailable);
			// Recycled rows may still hold an earlier message and minutes, so both are blanked
			// here.
			viewHolder.messageView.setText("");
			viewHolder.messageView.setVisibility(View.GONE);
			viewHolder.minutesView.setText("");
		}

		// Example with 3 rows: position 0 gets the top background, 1 the middle and 2 the bottom;
		// a lone row, including the placeholder, gets the single background.
		if (getCount() == 1) {
			convertView.setBackgroundResource(R.drawable.bg_list_item_single);
		} else if (position == 0) {
			convertView.setBackgroundResource(R.drawable.bg_list_item_top);
		} else  if (position == getCount()-1) {
			convertView.setBackgroundResource(R.drawable.bg_list_item_bottom);
		} else {
			convertView.setBackgroundResource(R.drawable.bg_list_item_middle);
		}

		return convertView;

	}

	static class ViewHolder {
		STIBIconView imageViewNew;
		TextView destinationView;
		TextView minutesView;
		TextView messageView;
	}

}
