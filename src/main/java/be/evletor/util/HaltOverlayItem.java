/*
 * Map overlay item for one stop. Besides the point, title and snippet passed on to OverlayItem, it
 * carries the stop id and a list of destination messages, and both can be replaced through
 * setters.
 */
package be.evletor.util;

import be.evletor.messages.DestinationMessage;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import java.util.List;

public class HaltOverlayItem extends OverlayItem
{
	private List<DestinationMessage> destinationMessages;
	private String stopId;
	
	public HaltOverlayItem(GeoPoint point, String title, String snippet, List<DestinationMessage> destinationMessages, String stopId)
	{
		super(point, title, snippet);
		this.destinationMessages = destinationMessages;
		this.stopId = stopId;
	}

	public List<DestinationMessage> getDestinationMessages()
	{
		return destinationMessages;
	}

	public void setDestinationMessages(List<DestinationMessage> destinationMessages)
	{
		this.destinationMessages = destinationMessages;
	}

	public String getStopId()
	{
		return stopId;
	}

	public void setStopId(String stopId)
	{
		this.stopId = stopId;
	}
}
