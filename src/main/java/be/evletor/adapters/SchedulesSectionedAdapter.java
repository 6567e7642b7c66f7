/*
 * Combines two untitled sections for one line, the timetable first and the notes after it.
 * setSchedule passes the schedule to the timetable adapter and rebuilds the notes from its notes
 * list, leaving the notes empty when the schedule or its notes are null or empty.
 */
package be.evletor.adapters;

import android.content.Context;

import be.evletor.model.Schedules;

public class SchedulesSectionedAdapter extends SectionedAdapter {

    private SchedulesAdapter mSchedulesAdapter;
    private NotesAdapter mNotesAdapter;

    public SchedulesSectionedAdapter(Context ctx, String line) {
        super(ctx, 0);

        mSchedulesAdapter = new SchedulesAdapter(ctx, null, line);
        addSection(null, mSchedulesAdapter);
        mNotesAdapter = new NotesAdapter(ctx);
        addSection(null, mNotesAdapter);
    }

    public void setSchedule(Schedules schedules) {
        mSchedulesAdapter.setSchedules(schedules);
        mNotesAdapter.clear();
        if (schedules != null) {
            if (schedules.notes != null && schedules.notes.size() > 0) {
                mNotesAdapter.addAll(schedules.notes);
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return super.getCount();

    }
}
