package be.evletor.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import be.evletor.R;
import be.evletor.activity.WaitingTimeActivity;
import be.evletor.adapters.WaitingTimeSectionedAdapter;
import be.evletor.application.STIBApplication;
import be.evletor.model.WaitingTimes;
import be.evletor.task.WaitingTimeTask;

/**
 * Shows live waiting times and re-requests them 10 seconds after each result arrives.
 */
public class WaitingTimeFragment extends WaitingTimeScheduleFragment implements
		WaitingTimeTask.OnWaitingTimesReceivedListener {

	private WaitingTimeTask mTask;
	private WaitingTimeSectionedAdapter mWaitingTimesAdapter;

	private Handler mHandler = new Handler();
	private Runnable runnableDelayedTask = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// This adapter survives configuration changes through setRetainInstance(true).
		return inflater.inflate(R.layout.fragment_waitingtimes, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mTask = new WaitingTimeTask(mHaltNumber, mLineNumber,
				mMode,mIti, STIBApplication.getInstance().getLanguage(), this);

		View footerView = new View(getActivity());
		footerView.setLayoutParams(new AbsListView.LayoutParams(10, (int) getActivity().getResources()
				.getDimension(R.dimen.standardspacing)));
		getListView().addFooterView(footerView);
		if (mWaitingTimesAdapter == null)
			mWaitingTimesAdapter = new WaitingTimeSectionedAdapter(
					getActivity(), mLineNumber);

		setListAdapter(mWaitingTimesAdapter);
		
		// One fetch per run. The next run is scheduled only when a result comes back, so at most
		// one polling chain is active. A detached fragment skips the fetch, which ends the chain.
		// A run that the retained instance queued before a rotation is dropped with its runnable.
		mHandler.removeCallbacks(runnableDelayedTask);
		runnableDelayedTask = new Runnable() {
			@Override
			public void run() {
				if ( WaitingTimeFragment.this.getActivity() != null) {					
					((WaitingTimeActivity) getActivity()).incrementRequestCounter();
					mTask = new WaitingTimeTask(mHaltNumber, mLineNumber,
							mMode,mIti, STIBApplication.getInstance().getLanguage(), WaitingTimeFragment.this);
					mTask.execute();
				}
			};
		};
		// Posted rather than run directly, so the first fetch happens after onActivityCreated
		// returns.
		mHandler.post(runnableDelayedTask);
	}

	@Override
	public void onWaitingTimesReceived(WaitingTimeTask task,
			WaitingTimes waitingTimes) {

		if ( getActivity() != null )
			((WaitingTimeActivity) getActivity()).decrementRequestCounter();
		
		mWaitingTimesAdapter.setWaitingTimes(waitingTimes);
		// Null fields appear as the text "null" in the tracked path, e.g. "/waitingtime/null/...".
		STIBApplication.getInstance().track("/waitingtime/" + mMode + "/"
                + mLineNumber + "/" + mIti + "/" + mDestination + "/" + mHaltNumber + "/" + mHaltName + "/");
		// 1000 * 10 = 10,000 ms. Polling continues even when waitingTimes is null. A run already
		// queued by an earlier result is replaced, so overlapping fetches keep one chain.
		mHandler.removeCallbacks(runnableDelayedTask);
		mHandler.postDelayed(runnableDelayedTask, 1000 * 10);
		if (waitingTimes != null && getActivity() != null) {
			((WaitingTimeActivity) getActivity()).setMessage(waitingTimes.message);
			((WaitingTimeActivity) getActivity()).setMetadataFromWaitingTimes(waitingTimes);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Removing the pending run first keeps a second polling chain from starting alongside the
		// immediate fetch.
		mHandler.removeCallbacks(runnableDelayedTask);
		runnableDelayedTask.run();
	}

	@Override
	public void onDestroy() {
		mTask.setListener(null);		
		super.onDestroy();
	}
	
	public void refresh(){
		// Same as onResume: cancel the queued poll, then fetch now.
		mHandler.removeCallbacks(runnableDelayedTask);
		runnableDelayedTask.run();		
	}

}
