/*
 * Splits a stop's waiting times into the viewed line and other lines using WaitingTimes' own
 * filters, showing the first under the stop's name and the second under a localized title.
 */
package be.evletor.adapters;

import android.content.Context;

import be.evletor.R;
import be.evletor.model.WaitingTime;
import be.evletor.model.WaitingTimes;

import java.util.ArrayList;
import java.util.List;

public class WaitingTimeSectionedAdapter extends SectionedAdapter {

	public WaitingTimeSectionedAdapter(Context ctx, String currentLineNumber) {
		super(ctx, R.layout.waitingtime_separator);
		this.currentLineNumber = currentLineNumber;
		context = ctx;

		currentLineAdapter = new WaitingTimesAdapter(ctx, currentLine, currentLineNumber);
		otherLinesAdapter = new WaitingTimesAdapter(ctx, otherLines, null);
	}



	public void setWaitingTimes(WaitingTimes messages) {

		reorder(messages, currentLineNumber);
		clear();
		// The stop section is added even when the viewed line has no arrivals, as long as the
		// filter returned a list and messages is not null.
		if ( (currentLine != null) && (messages != null) ) {
			addSection(context.getString(R.string.halt) + " "+ "\"" + messages.stopname + "\"", currentLineAdapter);
		}
		if (otherLines != null) { 
			if (otherLines.size() > 0) {
				addSection(context.getString(R.string.otherlines), otherLinesAdapter);
			}
		}
		currentLineAdapter.setWaitingTimes(currentLine);
		otherLinesAdapter.setWaitingTimes(otherLines);

		notifyDataSetChanged();
	}

	/**
	 * Replaces both lists with new objects, so the child adapters see them only through the
	 * setWaitingTimes calls that follow in setWaitingTimes; a null argument keeps the previous
	 * lists.
	 */
	private void reorder(WaitingTimes waitingTimes, String concernedLine) {
		if (waitingTimes != null) {

			currentLine = waitingTimes.getWaitingTimesForLine(concernedLine);
			otherLines = waitingTimes.getWaitingTimesForOtherLines(concernedLine);
		}

	}


	protected final Context context;
	protected String currentLineNumber;

	protected List<WaitingTime> currentLine = new ArrayList<WaitingTime>(); 
	protected List<WaitingTime> otherLines = new ArrayList<WaitingTime>();

	protected final WaitingTimesAdapter
	currentLineAdapter,
	otherLinesAdapter;

}
