/*
 * Adds one section per WaitingTimes, titled with its stop name, that lists its waiting times
 * through a WaitingTimesAdapter with no line given; a null argument adds nothing and leaves the
 * list unchanged.
 */
package be.evletor.adapters;

import android.content.Context;

import be.evletor.R;
import be.evletor.model.WaitingTimes;

public class NowSectionedAdapter extends SectionedAdapter {

	public NowSectionedAdapter(Context ctx) {
		super(ctx, R.layout.waitingtime_separator);
		context = ctx;
	}

	public void addWaitingTimes(WaitingTimes waitingTimes) {
		if (waitingTimes != null) {
			WaitingTimesAdapter adapter = new WaitingTimesAdapter(context, waitingTimes.waitingtime, null);
			addSection(waitingTimes.stopname, adapter);
			notifyDataSetChanged();
		}
	}
	
	protected String currentLineNumber;
	protected final Context context;

}
