/*
 * Star toggle that adds a stop, line and itinerary to the favourites through HistoryFavoriteUtil
 * or removes it, showing a filled or empty star and a toast. The favourite state is read once, in
 * initialize, keyed by stop, iti and line. After that, each click writes the change and flips the
 * local flag without reading the store again. Only the full constructor runs initialize.
 */
package be.evletor.renderers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import be.evletor.R;
import be.evletor.util.HistoryFavoriteUtil;
import be.evletor.util.Util;

public class FavoriteButton extends ImageView implements View.OnClickListener {

	protected String iti;
	protected String mode;
	protected String stop;
	protected String stopName;
	protected String destination;
	protected String line;
	protected Double latitude;
	protected Double longitude;
	protected Context ctx;
	protected boolean isFavorite = false;
	/**
	 * Guards initialize so the favourite lookup and listener setup happen at most once per button.
	 */
	protected boolean initialized = false; 
	
	public FavoriteButton(Context context) {
		super(context);
		ctx = context;
	}
	
	/**
	 * Shows the off star only: ctx stays unset, and no favourite lookup or click listener is set
	 * up here.
	 */
	public FavoriteButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setImageResource(android.R.drawable.btn_star_big_off);
	}
	
	public FavoriteButton(Context context, String iti, String mode,
			String stop, String stopName, String destination, String line, 
			Double latitude, Double longitude) {
		super(context);
		this.iti = iti;
		this.mode = mode;
		this.stop = stop;
		this.stopName = stopName;
		this.destination = destination;
		this.line = line;
		this.latitude = latitude;
		this.longitude = longitude;
		ctx = context;
		initialize();
	}
	
	protected void initialize() {
		if(!initialized)
		{
			initialized = true;
			// stop, iti and line must already hold their values, since they form the lookup key.
			isFavorite = HistoryFavoriteUtil.isFavorite(ctx, stop, iti, line);
			setImageResource();
			this.setOnClickListener(this);
		}
	}
	
	protected void setImageResource() {
		if(isFavorite)
			setImageResource(android.R.drawable.btn_star_big_on);
		else
			setImageResource(android.R.drawable.btn_star_big_off);						
	}
	
	@Override
	public void onClick(View v) {
		if (isFavorite) {       	
			// The same "f" tag is passed to both the delete and the add call.
			HistoryFavoriteUtil.deleteFromBookmarks(ctx, stop, iti, line, "f");
			Util.ShowToast(getContext(), getContext().getString(R.string.stopremovedfromfavorites));
		} 
		else {
			HistoryFavoriteUtil.addBookmarkLine(ctx, line, iti, mode, stop, stopName, destination, "f", 
					latitude, longitude);
			Util.ShowToast(getContext(), getContext().getString(R.string.stopaddedtofavorites));
		}
		
		// The flag is flipped locally rather than re-read, so the star reflects the requested
		// change, not a value confirmed by the store.
		isFavorite = !isFavorite;				
		setImageResource();
	}

	public String getIti() {
		return iti;
	}

	public String getMode() {
		return mode;
	}

	public String getStop() {
		return stop;
	}

	public String getStopName() {
		return stopName;
	}

	public String getDestination() {
		return destination;
	}

	public String getLine() {
		return line;
	}

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	/**
	 * These setters change only the stored fields; they neither re-read the favourite state nor
	 * redraw the star.
	 */
	public void setIti(String iti) {
		this.iti = iti;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public void setStop(String stop) {
		this.stop = stop;
	}

	public void setStopName(String stopName) {
		this.stopName = stopName;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public void setLine(String line) {
		this.line = line;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}
	
	
}
