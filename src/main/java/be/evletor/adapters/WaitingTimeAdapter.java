/*
 * Shows waiting-time messages as rows with a line icon, destination, minutes and an optional
 * message text, all in the regular Brussels typeface. The list is held by reference, not copied,
 * so a caller that changes it in place must call setWaitingTimes again, which notifies observers.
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
import be.evletor.messages.WaitingTimeMessage;
import be.evletor.renderers.STIBIconView;

import java.util.List;

public class WaitingTimeAdapter extends BaseAdapter {

	public WaitingTimeAdapter(Context context, List<WaitingTimeMessage> waitingTimes) {
		inflater = LayoutInflater.from(context);
		// Called before face is set; no row view exists yet, so only the list and the notification
		// are affected.
		setWaitingTimes(waitingTimes);
		face = Typeface.createFromAsset(context.getAssets(), "fonts/BRUSSELR.TTF");
	}

	
	public void setWaitingTimes(List<WaitingTimeMessage> waitingTimes) {
		this.waitingTimes = waitingTimes;
		notifyDataSetChanged();
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return (waitingTimes == null ? 0 :waitingTimes.size());
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {

		return waitingTimes == null ? null : waitingTimes.get(position);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	
	@Override
	public boolean isEnabled(int position)  {
		WaitingTimeMessage msg = (WaitingTimeMessage) getItem(position);
		// Rows whose minutes text is the "separator" marker cannot be clicked or selected.
		return !msg.getMinutes().equals(SEPARATOR);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		WaitingTimeMessage msg = (WaitingTimeMessage) getItem(position);
		ViewHolder viewHolder = null;
		// Reuse is decided by the root id of the offered view rather than by its tag; a view with
		// any other id is replaced by a new waitingtimeitem row.
		if ((convertView != null) && (convertView.getId() == R.id.waitingtime_content)) {
			viewHolder = (ViewHolder) convertView.getTag();
		} else {
			convertView = inflater.inflate(R.layout.waitingtimeitem, null);
			viewHolder = new ViewHolder();
			viewHolder.imageViewNew = (STIBIconView) convertView.findViewById(R.id.lineIconNew);
			viewHolder.destinationView = (TextView) convertView.findViewById(R.id.destination);
			viewHolder.destinationView.setTypeface(face);
			viewHolder.minutesView = (TextView) convertView.findViewById(R.id.minutes);
			viewHolder.minutesView.setTypeface(face);
			viewHolder.messageView = (TextView) convertView.findViewById(R.id.message);
			convertView.setTag(viewHolder);
		}
		viewHolder.imageViewNew.setLine(msg.getLine());
		viewHolder.destinationView.setText(msg.getDestination());
		viewHolder.minutesView.setText(msg.getMinutes());
		viewHolder.messageView.setText(msg.getMessage());
		// The message line takes no space at all when a message has none.
		viewHolder.messageView.setVisibility(msg.getMessage() != null ? View.VISIBLE : View.GONE);
		return convertView;
	}
	

	static class ViewHolder {
		STIBIconView imageViewNew;
		TextView
			destinationView,
			minutesView,
			messageView;
	}
	
	private static final String SEPARATOR="separator";
	private LayoutInflater inflater;
	private Typeface face;
	
	private List<WaitingTimeMessage> waitingTimes;
	

	

}
