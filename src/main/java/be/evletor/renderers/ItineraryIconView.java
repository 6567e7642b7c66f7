/*
 * Custom view drawing one stop marker of an itinerary: a vertical stem plus a ring whose centre
 * turns red when busy. The type picks whether the stem covers the full height or only the lower or
 * upper half. setLine colours the stem from the per-line colour map, falling back to black, and
 * requests a redraw. All sizes scale with the view width.
 */
package be.evletor.renderers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import be.evletor.util.Util;

import java.util.Map;

public class ItineraryIconView extends View {

	protected int type = 0;
	protected String line = null;
	protected boolean busy = false;
	/**
	 * Stem colour; setLine replaces it, while circleColor keeps this default.
	 */
	protected int bgColor = Color.parseColor("#09185E");
	protected int circleColor = Color.parseColor("#09185E");
	
	public final static int POSITION_TOP = 0;
	public final static int POSITION_MIDDLE = 1;
	public final static int POSITION_BOTTOM = 2;
	
	public ItineraryIconView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	public ItineraryIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	protected void init(AttributeSet attrs) {
		
	}

	@Override
	public void draw(Canvas canvas) {
		
		Paint p = new Paint();
		p.setAntiAlias(false);
		p.setColor(bgColor);
		p.setAlpha(255);
		
		int top = 0;
		int bottom = this.getHeight();
		// POSITION_TOP draws the stem only from the centre down, and POSITION_BOTTOM only from the
		// top to the centre; POSITION_MIDDLE, or any other value, spans the full height.
		if(type == POSITION_TOP) top = this.getHeight()/2;
		if(type == POSITION_BOTTOM) bottom = this.getHeight()/2;
		
		// Sizes scale against a 48 px reference width: at width 96 the factor is 2, so the stem
		// runs from x 44 to 52, the outer circle has radius 20 and the inner one 12.
		float factor = this.getWidth()/48f;
		
		int left = Math.round(this.getWidth()/2-(int)(2*factor));		
		int right = Math.round(this.getWidth()/2+(int)(2*factor));
		
		canvas.drawRect(new Rect(left, top, right, bottom), p);
		
		p.setAntiAlias(true);
		p.setColor(circleColor);
		p.setAlpha(255);
		canvas.drawCircle(this.getWidth()/2.0f, this.getHeight()/2.0f, 10.0f*factor, p);
		
		// The inner disc, drawn over the outer one, leaves a ring of circleColor 4*factor wide.
		if(busy)
			p.setColor(Color.RED);
		else
			p.setColor(Color.WHITE);
		
		canvas.drawCircle(this.getWidth()/2.0f, this.getHeight()/2.0f, 6.0f*factor, p);
	}
	
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getLine() {
		return line;
	}

	public void setLine(String line) {		
		this.line = line;
		
		Map<String, String[]> colorsMap = Util.getAllLineColors(this.getContext());		
		// Index 1 is the background. A line missing from the map, or with fewer than two values,
		// gets the default below, as in STIBIconView.
		String[] colors = colorsMap.get(line);
		String bgHexValue = colors != null && colors.length >= 2 ? colors[1] : null;
		
		// Values without "#" get one prepended, unless they hold the text "null", which falls back
		// to black like a missing value.
		if(bgHexValue != null && !bgHexValue.startsWith("#"))
		{
			if(!bgHexValue.trim().equals("null")) 
			{
				bgHexValue = "#"+bgHexValue;
			}
			else
			{
				bgHexValue = "#000000";
			}
		}
		else if(bgHexValue == null)
		{
			bgHexValue = "#000000";
		}
		
		bgColor = Color.parseColor(bgHexValue);
		
		invalidate();
	}

	public boolean isBusy() {
		return busy;
	}

	/**
	 * Neither setBusy nor setType calls invalidate, so the change shows on the next redraw.
	 */
	public void setBusy(boolean busy) {
		this.busy = busy;
	}	
	
}
