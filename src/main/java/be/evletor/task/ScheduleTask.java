/*
 * Fetches a stop's schedule off the UI thread: doInBackground builds a ScheduleRequest from the
 * five strings given at construction and returns its Schedules, and onPostExecute hands that
 * result to the listener on the UI thread. The listener can be replaced or cleared with
 * setListener at any time before the result arrives.
 */
package be.evletor.task;

import android.os.AsyncTask;

import be.evletor.model.Schedules;
import be.evletor.request.ScheduleRequest;
import be.evletor.response.ScheduleResponse;

public class ScheduleTask extends AsyncTask<Void, Integer, Schedules>
{
	private String mLine;
	private String mStopId;
	private String mMode;
	private String mIti;
	private String mLanguage;
	
	private OnScheduleReceivedListener mListener;
	
	public ScheduleTask(String stopId, String line, String mode, String iti, String language, OnScheduleReceivedListener listener)
	{
		mStopId = stopId;
		mLine = line;
		mLanguage = language;
		mMode = mode;
		mIti = iti;
		mListener = listener;
	}
	
	@Override
	protected Schedules doInBackground(Void... params)
	{
		// With no listener nobody would receive the result, so the request is skipped and null is
		// posted instead.
		if(mListener == null)
			return null;
		
		ScheduleRequest request = new ScheduleRequest(mStopId, mLine, mMode, mIti, mLanguage);
		ScheduleResponse response = (ScheduleResponse) request.performRequest();
		
		return response.getSchedule();
	}
	
	@Override
	protected void onPostExecute(Schedules result)
	{
		if(mListener != null)
			mListener.onScheduleReceived(this, result);
	}
		
	public void setListener(OnScheduleReceivedListener listener)
	{
		this.mListener = listener;
	}
	
	public interface OnScheduleReceivedListener
	{
		public void onScheduleReceived(ScheduleTask task, Schedules result);
	}
}
