/*
 * Loads waiting times for one stop and line in the background with a WaitingTimeRequest and passes
 * the WaitingTimes to a listener on the UI thread in onPostExecute. It follows the same pattern as
 * the schedule task but also records, through hasRun, whether its background step has started.
 */
package be.evletor.task;

import android.os.AsyncTask;

import be.evletor.model.WaitingTimes;
import be.evletor.request.WaitingTimeRequest;
import be.evletor.response.WaitingTimeResponse;

public class WaitingTimeTask extends AsyncTask<Void, Integer, WaitingTimes>
{
	private String 			mStopId;
	private String 			mLine;
	private String 			mMode;
	private String 			mIti;
	private String 			mLanguage;
	private boolean 		mHasRun = false;
	
	private OnWaitingTimesReceivedListener mListener;
	
	public WaitingTimeTask(String stopId, String line, String mode, String iti, String language, OnWaitingTimesReceivedListener listener)
	{
		mStopId = stopId;
		mLine = line;
		mLanguage = language;
		mMode = mode;
		mIti = iti;
		
		mListener = listener;
	}
	
	@Override
	protected WaitingTimes doInBackground(Void... params)
	{
		// Set before the listener check, so hasRun turns true even when the request is skipped; it
		// is written on the worker thread.
		mHasRun = true;
		
		if(mListener == null)
			return null;
		
		WaitingTimeRequest request = new WaitingTimeRequest(mStopId, mLine, mMode, mIti, mLanguage);
		WaitingTimeResponse response = (WaitingTimeResponse) request.performRequest();
		
		return response.getWaitingTimes();
	}
	
	@Override
	protected void onPostExecute(WaitingTimes result)
	{
		// If the listener was cleared with setListener(null) while the request ran, the result is
		// dropped here.
		if(mListener != null)
			mListener.onWaitingTimesReceived(this, result);
	}
		
	public void setListener(OnWaitingTimesReceivedListener listener)
	{
		this.mListener = listener;
	}
	
	public boolean hasRun()
	{
		return mHasRun;
	}
	
	public interface OnWaitingTimesReceivedListener
	{
		public void onWaitingTimesReceived(WaitingTimeTask task, WaitingTimes result);
	}
}
