/*
 * Splits waiting-time messages into the line being viewed and all other lines, and shows them as
 * sections under localized titles, after an "Info" section when an interruption message has been
 * set. The two child adapters are built over the same list objects that reorder refills in place,
 * so each setWaitingTimes call rebuilds the sections and then hands those lists back to the
 * adapters to refresh them.
 */
package be.evletor.adapters;

import android.content.Context;

import be.evletor.R;
import be.evletor.messages.InterruptionMessage;
import be.evletor.messages.WaitingTimeMessage;
import be.evletor.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class SectionedWaitingTimeAdapter extends SectionedAdapter {

	public SectionedWaitingTimeAdapter(Context ctx, String currentLineNumber) {
		super(ctx, R.layout.waitingtime_separator);
		this.currentLineNumber = currentLineNumber;
		context = ctx;
		
		currentLineAdapter = new WaitingTimeAdapter(ctx, currentLine);
		otherLinesAdapter = new WaitingTimeAdapter(ctx, otherLines);
	}
	
	/**
	 * Must be called before setWaitingTimes for the Info section to appear, since it is read only
	 * when the sections are rebuilt.
	 */
	public void setInterruptionMessage(InterruptionMessage message) {
		interruptionMessage = message;
		interruptionMessageAdapter = new InterruptionAdapter(context, message);
	}
	
	public void setWaitingTimes(List<WaitingTimeMessage> messages) {

		// With a null list, reorder changes nothing, so the sections are rebuilt from the previous
		// messages.
		reorder(messages, currentLineNumber);
		clear();
		if (interruptionMessage != null) {
			addSection("Info", interruptionMessageAdapter);
		}
		if (currentLine.size() > 0) {
			addSection(context.getString(R.string.currentline), currentLineAdapter);
		}
		if (otherLines.size() > 0) {
			addSection(context.getString(R.string.otherlines), otherLinesAdapter);
		}
		currentLineAdapter.setWaitingTimes(currentLine);
		otherLinesAdapter.setWaitingTimes(otherLines);
		notifyDataSetChanged();
	}
	
	private void reorder(List<WaitingTimeMessage> waitingTimes, String concernedLine) {
        if (waitingTimes != null) {
            currentLine.clear();
            otherLines.clear();
            for (WaitingTimeMessage waitingTime : waitingTimes) {
                // Messages of the viewed line keep their input order; with a null line number none
                // match, and every message goes to other lines.
                if (waitingTime.getLine().equals(concernedLine)) {
                    currentLine.add(waitingTime);
                }
            }
            // other lines sorted by minutes; the added count keeps equal minutes from colliding
            final TreeMap<Double, WaitingTimeMessage> map = new TreeMap<Double, WaitingTimeMessage>();
            for (WaitingTimeMessage msg : waitingTimes) {
                Log.v(this.getClass().getName(), concernedLine + ":" + msg.getLine() + "." + (msg.getLine().equals(concernedLine)?"EQ":"NEQ"));
                if (!msg.getLine().equals(concernedLine)) // not the same line
                {
                    // Example: 3 minutes gives a key from 3,000,000 up, which is below every 4-minute
                    // key. The order is by minutes, then by arrival; the map's size keeps equal
                    // minutes apart. getMinutes must be integer text, or parseInt throws.
                    map.put((double) map.size() + (Integer.parseInt(msg.getMinutes()) * 1000000), msg);
                }
            }
            // keySet iterates keys in ascending order. For example, arrivals at 2, 2 and 1 minutes
            // get keys 2,000,000, 2,000,001 and 1,000,002, so the 1-minute message is listed
            // first, then both 2-minute ones in arrival order.
            for (Double k : map.keySet()) {
                otherLines.add(map.get(k));
            }
        }
		
	}

	
	/**
	 * Takes effect on the next setWaitingTimes call.
	 */
	public void setCurrentLineNumber(String number) {
		currentLineNumber = number;
	}

	protected final Context context;
	protected String currentLineNumber;
	
	protected final List<WaitingTimeMessage> currentLine = new ArrayList<WaitingTimeMessage>();
	protected final List<WaitingTimeMessage> otherLines = new ArrayList<WaitingTimeMessage>();
	
	protected final WaitingTimeAdapter
		currentLineAdapter,
		otherLinesAdapter;
	
	protected InterruptionMessage interruptionMessage;
	
	protected InterruptionAdapter interruptionMessageAdapter;
	
}
