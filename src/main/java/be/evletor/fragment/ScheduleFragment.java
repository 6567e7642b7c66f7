/*
 * Shows one line's timetable at a stop in a list, fetched once by a ScheduleTask built from the
 * stop, line, mode and itinerary held in WaitingTimeScheduleFragment plus the app language. The
 * instance is retained, so its adapter and task outlive activity recreation. Only the first
 * onActivityCreated starts the fetch and raises the activity's request counter; onScheduleReceived
 * lowers it and fills the adapter.
 */
package be.evletor.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import be.evletor.R;
import be.evletor.activity.WaitingTimeActivity;
import be.evletor.adapters.SchedulesSectionedAdapter;
import be.evletor.application.STIBApplication;
import be.evletor.model.Schedules;
import be.evletor.task.ScheduleTask;
import be.evletor.util.Log;

public class ScheduleFragment extends WaitingTimeScheduleFragment implements
		ScheduleTask.OnScheduleReceivedListener {
	private ScheduleTask mTask;
	private SchedulesSectionedAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View myView = inflater.inflate(R.layout.fragment_schedules, container,
				false);
		return myView;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining keeps mAdapter and mTask across rotation, which the null check in
		// onActivityCreated relies on to avoid a second fetch.
		setRetainInstance(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Runs first so the stop and line fields are restored from a saved bundle before the
		// adapter and task read them.
		super.onActivityCreated(savedInstanceState);
		View footerView = new View(getActivity());
		footerView.setLayoutParams(new AbsListView.LayoutParams(10, (int) getActivity().getResources()
				.getDimension(R.dimen.standardspacing)));
		getListView().addFooterView(footerView);
		// Null only on the first attach; on that path the adapter reaches the list only once the
		// schedule arrives.
		if (mAdapter == null) {
			mAdapter = new SchedulesSectionedAdapter(getActivity(), mLineNumber);
			mTask = new ScheduleTask(mHaltNumber, mLineNumber,
					mMode,mIti, STIBApplication.getInstance().getLanguage(), this);
			mTask.execute();
			((WaitingTimeActivity) getActivity()).incrementRequestCounter();
		} else {
			setListAdapter(mAdapter);
		}
	}

	@Override
	public void onScheduleReceived(ScheduleTask task, Schedules schedule) {
		if (getActivity() != null)
			((WaitingTimeActivity) getActivity()).decrementRequestCounter();

		Log.v(this.getClass().getName(), "Schedule: " + schedule);
		// Kept even while detached, so the reattached list shows it.
		mAdapter.setSchedule(schedule);
		if (getActivity() != null) {
			setListAdapter(mAdapter);
		}
	}

	@Override
	public void onDestroy() {
		// Clears the task's reference back to this fragment before the fragment goes away.
		mTask.setListener(null);
		super.onDestroy();
	}

}
