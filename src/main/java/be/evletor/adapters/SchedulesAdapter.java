/*
 * Shows one line's timetable as hour rows or, when there is nothing to show, a single row with the
 * line icon and the schedule-unavailable label. getItem returns null for that placeholder
 * position, and getView uses the null to pick which layout to build; the row background then
 * depends on getCount, which is never below 1.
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
import be.evletor.model.Schedules;
import be.evletor.renderers.STIBIconView;

public class SchedulesAdapter extends BaseAdapter {

	public SchedulesAdapter(Context context, Schedules schedule, String line) {
		this.schedule = schedule;
		inflater = LayoutInflater.from(context);
		face = Typeface.createFromAsset(context.getAssets(), "fonts/BRUSSELR.TTF");
		boldface = Typeface.createFromAsset(context.getAssets(), "fonts/BRUSSELB.TTF");
		this.context = context;
		mLine = line;
	}
	
	/**
	 * Only replaces the reference and does not notify; SchedulesSectionedAdapter.setSchedule calls
	 * notifyDataSetChanged on itself afterwards.
	 */
	public void setSchedules(Schedules schedules) {
		schedule = schedules;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		// at least one row, used for the "schedule unavailable" message
		return (schedule == null || schedule.schedules == null || schedule.schedules.size() == 0  ? 1 : schedule.schedules.size());
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		// Null also stands for the placeholder row: with an empty or missing list, getCount is 1
		// and position 0 is past the end.
		return schedule == null || schedule.schedules == null || position >= schedule.schedules.size() ? null : schedule.schedules.get(position);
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

		if (getItem(position) != null) {
			ViewHolder viewHolder = null;
			// The placeholder view is never tagged with a ViewHolder, so it fails this check and a
			// schedule row always gets a scheduleitem view of its own.
			if (( convertView != null) && convertView.getTag() instanceof ViewHolder ) {
				viewHolder = (ViewHolder) convertView.getTag();
			} else {
				convertView = inflater.inflate(R.layout.scheduleitem, null);
				viewHolder = new ViewHolder();
				viewHolder.hourView = (TextView) convertView.findViewById(R.id.scheduleitem_hour);
				viewHolder.hourView.setTypeface(boldface);
				viewHolder.minutesView = (TextView) convertView.findViewById(R.id.scheduleitem_minutes);
				viewHolder.minutesView.setTypeface(face);
				convertView.setTag(viewHolder);
			}
			
			// For example, hour 8 with minutes "10" and "40" shows 8 plus the hours label, then
			// "10 40 ".
			viewHolder.hourView.setText(String.valueOf(schedule.schedules.get(position).hour) + context.getString(R.string.hours));
			StringBuilder builder = new StringBuilder();
			for (String m: schedule.schedules.get(position).minutes) {
				builder.append(m).append(" ");
			}
			viewHolder.hourView.setVisibility(View.VISIBLE);
			viewHolder.minutesView.setText(builder.toString());
		} else {
			// The placeholder is inflated fresh on every call, even when a view is offered for
			// reuse. Its minutes and message fields are hidden, so only the icon of this adapter's
			// line and the unavailable label show.
			convertView = inflater.inflate(R.layout.waitingtimeitem, null);
			STIBIconView imageViewNew = (STIBIconView) convertView.findViewById(R.id.lineIconNew);
			TextView destinationView = (TextView) convertView.findViewById(R.id.destination);
			destinationView.setTypeface(face);
			TextView minutesView = (TextView) convertView.findViewById(R.id.minutes);
			minutesView.setVisibility(View.GONE);
			TextView messageView = (TextView) convertView.findViewById(R.id.message);
			messageView.setVisibility(View.GONE);
			imageViewNew.setLine(getLine());
			destinationView.setText(context.getString(R.string.label_schedule_unavailable));
		}
		// With only the placeholder, getCount is 1, so it gets the single background.
		if (getCount() == 1) {
			convertView.setBackgroundResource(R.drawable.bg_list_item_single);
		} else if (position == 0) {
			convertView.setBackgroundResource(R.drawable.bg_list_item_top);
		} else if (position == getCount() - 1) {
			convertView.setBackgroundResource(R.drawable.bg_list_item_bottom);
		} else {
			convertView.setBackgroundResource(R.drawable.bg_list_item_middle);
		}

		
		return convertView;
	}
	

	public String getLine() {
		return mLine;
	}

	private String mLine;
	
    static class ViewHolder {
        TextView
        	hourView,
        	minutesView;
    }
	
	protected final Context context;
	protected final Typeface 
			face, boldface;
	protected Schedules schedule;
	protected final LayoutInflater inflater;
}
