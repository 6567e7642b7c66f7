/*
 * Builds a sectioned list of nearby stops, where each ClosestStopsMessage becomes one section
 * listing that stop's destinations.
 */
package be.evletor.adapters;

import android.content.Context;

import be.evletor.R;
import be.evletor.messages.ClosestStopsMessage;

import java.util.List;

public class ClosestStopsAdapter extends SectionedAdapter {

	public ClosestStopsAdapter(final Context ctx) {
		super(ctx, R.layout.header_closeststops);
	}

	/**
	 * Sets the data of the adapter, setting all internal adapters
	 * 
	 * @param closestStops
	 */
	public void setClosestStops(List<ClosestStopsMessage> closestStops) {
		clear();

		for (ClosestStopsMessage csm : closestStops) {
			final ClosestStopsSectionAdapter section = new ClosestStopsSectionAdapter(this.context, csm);
			// The section title is the stop name directly followed by its distance add-on, with no
			// separator added here.
			this.addSection(csm.getName() + csm.getDistanceAddOn(), section);
		}

		notifyDataSetChanged();
	}
}
