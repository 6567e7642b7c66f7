/*
 * Custom view drawing a transit line badge: a circle or rounded square in the line's background
 * colour, with the line number on top in a font loaded from the app assets. setLine sets the text
 * and looks up foreground and background colours from the shared line colour map, falling back to
 * white on black. draw sizes everything from customWidth and customHeight when they are non-zero,
 * and from the view size otherwise. A text of three or more characters starting with "2" is drawn
 * as a night line: the rest of the text right-aligned, with a smaller "N" to its left.
 */
package be.evletor.renderers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import be.evletor.util.Util;

import java.util.Map;

public class STIBIconView extends View {

	public final static int TYPE_CIRCLE = 0;
	public final static int TYPE_SQUARE = 1;
	
	protected int foregroundColor = Color.WHITE;
	protected int backgroundColor = Color.BLACK;
	protected int type = TYPE_SQUARE;
	protected int textSize = 20;
	protected int alpha;
	protected String text = "1";
	protected Typeface typeFace;
	/**
	 * Zero means the view's own width is used; customHeight works the same way.
	 */
	protected int customWidth = 0;
	protected int customHeight = 0;
	
	public STIBIconView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	public STIBIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	protected void init(AttributeSet attrs) {
		// Each instance loads its own Typeface from the assets; draw keeps the default font if
		// typeFace is null.
		typeFace = Typeface.createFromAsset(this.getContext().getAssets(),
		"fonts/BRUSSELB.TTF");		
	}

	@Override
	public void draw(Canvas canvas) {		
				
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setColor(backgroundColor);
		
		RectF rect = new RectF(0, 0, customWidth == 0 ? this.getWidth() : customWidth, customHeight == 0 ? this.getHeight() : customHeight);
		final float FACTOR = 0.14f;
		// Corner radius of the rounded square is 14% of the height: a 50 px tall badge gets 7 px
		// corners.
		float steps = ( customHeight == 0 ? this.getHeight() : customHeight ) * FACTOR; 
		
		switch(type) 
		{
		// Round
		case TYPE_CIRCLE:
			// The circle takes half the width as radius and is centred in the box, so it fills the
			// box exactly only when width and height are equal.
			float radius = (rect.right - rect.left) / 2.0f;
			canvas.drawCircle((rect.right - rect.left) / 2.0f, (rect.bottom - rect.top) / 2.0f, radius, p);
			break;
		// Square
		case TYPE_SQUARE:
			canvas.drawRoundRect(rect, (steps), (steps), p);
			break;
		default:
			break;
		}		
		
		boolean isNightLine = false;
		
		if(text != null && text.length() > 0) 
		{
			String displayText = text;
			
			// Night lines are stored with a leading "2" and drawn with an "N" prefix
			if(text.length() >= 3 && text.startsWith("2"))
			{
				isNightLine = true;
				displayText = text.substring(1);
			}
			
			
			p.setColor(foregroundColor);
			
			if( typeFace != null )
			{
				p.setTypeface( typeFace );
			}
			float relativeTextSize = 0.7f;
			
			// A text of one or two characters is set at 70% of the height, and a longer or night
			// text at 55%: at height 40 that is 28 px or 22 px.
			if(isNightLine)
				relativeTextSize = 0.55f;
			else if(displayText.length() <= 2)
				relativeTextSize = 0.7f;
			else if(displayText.length() > 2)
				relativeTextSize = 0.55f;
			

			p.setTextSize((rect.bottom - rect.top) * relativeTextSize);		
			p.setAntiAlias(true);
			
			Rect r = new Rect();
			p.getTextBounds(displayText, 0, displayText.length(), r);
			
			int textWidth = r.right - r.left;
			int textHeight = r.bottom - r.top;
			
			float textStartPositionLeft = 0;
			// Normal text is centred and then nudged left by a small fraction of the width; night
			// text is right-aligned with a wider margin, leaving room for the "N".
			if(!isNightLine)
				textStartPositionLeft = (( rect.right - rect.left ) - textWidth ) / 2 - (customWidth == 0 ? this.getWidth() : customWidth) * 0.029411765f;
			else
				textStartPositionLeft = rect.right - rect.left - textWidth - (customWidth == 0 ? this.getWidth() : customWidth) * 0.0882353f;
			
			// The baseline sits at textHeight plus half the free height: with height 40 and text
			// 20 px tall, the baseline is at 30.
			float textStartPositionTop = textHeight + ( ( rect.bottom - rect.top ) - textHeight ) / 2;
			
			canvas.drawText(displayText, textStartPositionLeft, textStartPositionTop, p);
			
			if(isNightLine)
			{
				Rect r1 = new Rect();
				p.setTextSize((rect.bottom - rect.top) * 0.4f);
				p.getTextBounds("N", 0, 1, r1);
				// The "N", set at 40% of the height, goes left of the number, separated by the
				// same width fraction used to nudge normal text.
				textStartPositionLeft = textStartPositionLeft - (r1.right-r1.left) - (customWidth == 0 ? this.getWidth() : customWidth) * 0.029411765f;
				
				canvas.drawText("N", textStartPositionLeft, textStartPositionTop, p);
			}
			
		}
	}

	public int getForegroundColor() {
		return foregroundColor;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public int getType() {
		return type;
	}

	public Typeface getTypeFace() {
		return typeFace;
	}

	public int getTextSize() {
		return textSize;
	}

	public void setForegroundColor(int foregroundColor) {
		this.foregroundColor = foregroundColor;
	}

	@Override
	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setTypeFace(Typeface typeFace) {
		this.typeFace = typeFace;
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	public String getText() {
		return text;
	}

	/**
	 * Only setLine requests a redraw; setText and the other setters wait for the next one.
	 */
	public void setText(String text) {		
		this.text = text;
	}
	
	/**
	 * text keeps the value as given, while the colour lookup turns the "N" prefix of a
	 * three-character line into "2", so "N12" is looked up as "212".
	 */
	public void setLine(String line) {
		
		this.text = line;
		
		Map<String, String[]> colorsMap = Util.getAllLineColors(this.getContext());
		if(line!=null && line.length()==3 && line.startsWith("N"))
			line = "2"+line.substring(1);
		
		// Colours are applied only if the map holds at least two values for the line; otherwise,
		// or when parsing fails below, the badge falls back to white on black.
		if (colorsMap != null && colorsMap.size() != 0 && colorsMap.get(line) != null && colorsMap.get(line).length>=2) {
			try {
				String frontHexValue = colorsMap.get(line)[0];
				String backHexValue = colorsMap.get(line)[1];

				// Values without "#" get one prepended, so the map may hold either "FF0000" or
				// "#FF0000".
				if (frontHexValue!=null && !frontHexValue.startsWith("#"))
					frontHexValue = "#" + frontHexValue;

				if (backHexValue!=null && !backHexValue.startsWith("#"))
					backHexValue = "#" + backHexValue;

				this.foregroundColor = Color.parseColor(frontHexValue);
				this.backgroundColor = Color.parseColor(backHexValue);
			} catch (IllegalArgumentException nfe) {
				this.foregroundColor = Color.WHITE;
				this.backgroundColor = Color.BLACK;
				nfe.printStackTrace();
			}
		} else {
			this.foregroundColor = Color.WHITE;
			this.backgroundColor = Color.BLACK;
		}
		invalidate();
	}

	/**
	 * @return the customWidth
	 */
	public int getCustomWidth() {
		return customWidth;
	}

	/**
	 * @return the customHeight
	 */
	public int getCustomHeight() {
		return customHeight;
	}

	/**
	 * @param customWidth the customWidth to set
	 */
	public void setCustomWidth(int customWidth) {
		this.customWidth = customWidth;
	}

	/**
	 * @param customHeight the customHeight to set
	 */
	public void setCustomHeight(int customHeight) {
		this.customHeight = customHeight;
	}
	
}
