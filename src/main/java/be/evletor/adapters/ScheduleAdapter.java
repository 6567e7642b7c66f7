/*
 * Lists ScheduleMessage entries as rows, with the hour in bold followed by the localized hours
 * label and that hour's minutes joined by spaces. The adapter keeps the list it was built with,
 * and setSchedules copies new entries into it, so the caller's original list changes too.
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
import be.evletor.messages.ScheduleMessage;

import java.util.List;

public class ScheduleAdapter extends BaseAdapter {

	public ScheduleAdapter(Context context, List<ScheduleMessage> schedules) {
		this.schedules = schedules;
		inflater = LayoutInflater.from(context);
		face = Typeface.createFromAsset(context.getAssets(), "fonts/BRUSSELR.TTF");
		boldface = Typeface.createFromAsset(context.getAssets(), "fonts/BRUSSELB.TTF");
		this.context = context;
	}
	
	public void setSchedules(List<ScheduleMessage> schedules) {
		// The list is refilled only when both lists exist and differ, because clearing the stored
		// list when it is the same object as the argument would empty it before addAll. If the
		// adapter was built with null, the field is final and later lists are ignored, so getCount
		// stays 0.
		if (this.schedules != null && schedules != null && this.schedules != schedules) {
			this.schedules.clear();
			this.schedules.addAll(schedules);
		}
		notifyDataSetChanged();
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return schedules == null ? 0 : schedules.size();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return schedules == null ? null : schedules.get(position);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup rootViewGroup) {
		ViewHolder viewHolder = null;
		View v = convertView;
		// A view is reused only when its root id is scheduleitem and its tag is a ViewHolder;
		// otherwise a new row is inflated with no parent.
		if ((v != null) && (v.getId() == R.id.scheduleitem) && v.getTag() instanceof ViewHolder ) {
			viewHolder = (ViewHolder) v.getTag();
		} else {
			v = inflater.inflate(R.layout.scheduleitem, null);
			viewHolder = new ViewHolder();
			viewHolder.hourView = (TextView) v.findViewById(R.id.scheduleitem_hour);
			viewHolder.hourView.setTypeface(boldface);
			viewHolder.minutesView = (TextView) v.findViewById(R.id.scheduleitem_minutes);
			viewHolder.minutesView.setTypeface(face);
			v.setTag(viewHolder);
		}
		
		viewHolder.hourView.setText(String.valueOf(schedules.get(position).getHour()) + context.getString(R.string.hours));
		// For example, minutes "05" and "35" give "05 35 ", with a trailing space.
		StringBuilder builder = new StringBuilder();
		for (String m: schedules.get(position).getMinutes()) {
			builder.append(m).append(" ");
		}

		viewHolder.minutesView.setText(builder.toString());
		return v;
	}
	
    static class ViewHolder {
        TextView
        	hourView,
        	minutesView;
    }
	
	protected final Context context;
	protected final Typeface 
			face, boldface;
	protected final List<ScheduleMessage> schedules;
	protected final LayoutInflater inflater;
}
