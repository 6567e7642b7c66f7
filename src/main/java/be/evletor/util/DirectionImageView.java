/*
 * Draws an arrow that points from the current position toward a target position, turned by the
 * device heading. Location updates set the current coordinates and sensor updates set the azimuth,
 * and each calls invalidate so draw recomputes the arrow; the target is set through the setters.
 * An optional AttachCallback is told when the view joins or leaves a window.
 */
package be.evletor.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.ImageView;

public class DirectionImageView extends ImageView implements LocationListener, SensorEventListener 
{
	protected Double targetLatitude = null;
	protected Double targetLongitude = null;
	protected Double currentLatitude = null;
	protected Double currentLongitude = null;
	protected float azimuth;
	/**
	 * Receives onImageAttached and onImageDetached; this class never calls resumeAll or pauseAll.
	 */
	protected AttachCallback callback;
	
	public static abstract class AttachCallback 
	{
		public abstract void onImageAttached(DirectionImageView me);
		public abstract void onImageDetached(DirectionImageView me);
		public abstract void resumeAll();
		public abstract void pauseAll();
	}
	
	public DirectionImageView(Context context)
	{
		super(context);
		init();
	}

	public DirectionImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public DirectionImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Replaces ImageView drawing entirely: super.draw is not called, so only the arrow is painted.
	 * All four coordinates must be set before the first draw, because they are unboxed into
	 * calculateAngle.
	 */
	public void draw(Canvas c)
	{
		double angle = DirectionImageView.calculateAngle(currentLongitude, currentLatitude, targetLongitude, targetLatitude);
		
		// The bearing counts clockwise from north, while canvas angles count clockwise from the
		// positive x axis, hence the 90 degree shift; subtracting the azimuth turns the arrow
		// against the device heading. Example: a target due east gives bearing 90, and 90 - 90 - 0
		// = 0, so the tip points right.
		angle -= 90.0;
		angle -= azimuth;
		
		// Portrait orientation takes off another quarter turn; this check only applies when the
		// view's context is an Activity.
		if(this.getContext() instanceof Activity && ((Activity)this.getContext()).getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			angle -= 90.0;
				
		while(angle < 0)
		{
			angle = 360 + angle;
		}
		
		Rect bounds = c.getClipBounds();
		int height = bounds.bottom - bounds.top;
		int width = bounds.right - bounds.left;
		int lleft = bounds.left;
		int ltop = bounds.top;
		float centerwidth = (float) width / 2;
		float centerheight = (float) height / 2;
		
		Paint p = new Paint();
		p.setColor(Color.BLACK);
		p.setStyle(Paint.Style.FILL);
		p.setAntiAlias(true);
		
		// The tip sits one third of the clip size from the centre along the angle, the two back
		// corners sit a quarter of the size away at 140 degrees on either side, and the path
		// notches back through the centre, giving an arrowhead.
		float startX = (float) lleft + (float) (centerwidth + Math.cos(deg2rad(angle)) * width / 3);
		float startY = (float) ltop + (float) (centerheight + Math.sin(deg2rad(angle)) * height / 3);
			
		Path path = new Path();
		path.moveTo(startX, startY);
		path.lineTo((float) lleft + (float) (centerwidth + Math.cos(deg2rad(140 + angle)) * width / 4), (float) ltop + (float) (centerheight + Math.sin(deg2rad(140 + angle)) * height / 4));
		path.lineTo(lleft + centerwidth, ltop + centerheight);
		path.lineTo((float) lleft + (float) (centerwidth + Math.cos(deg2rad(220 + angle)) * width / 4), (float) ltop + (float) (centerheight + Math.sin(deg2rad(220 + angle)) * height / 4));
		path.lineTo(startX, startY);
		
		c.drawPath(path, p);
	}
	
	protected void init()
	{
	}
	
	public Double getTargetLatitude()
	{
		return targetLatitude;
	}
	
	public Double getTargetLongitude()
	{
		return targetLongitude;
	}
	
	public Double getCurrentLatitude()
	{
		return currentLatitude;
	}
	
	public Double getCurrentLongitude()
	{
		return currentLongitude;
	}

	public void setTargetLatitude(Double targetLatitude)
	{
		this.targetLatitude = targetLatitude;
	}
	
	public void setTargetLongitude(Double targetLongitude)
	{
		this.targetLongitude = targetLongitude;
	}

	public void setCurrentLatitude(Double currentLatitude)
	{
		this.currentLatitude = currentLatitude;
	}
	
	public void setCurrentLongitude(Double currentLongitude)
	{
		this.currentLongitude = currentLongitude;
	}
	
	@Override
	public void onLocationChanged(Location location)
	{
		currentLatitude = location.getLatitude();
		currentLongitude = location.getLongitude();
		
		invalidate();
	}

	@Override
	public void onProviderDisabled(String provider)
	{
	}

	@Override
	public void onProviderEnabled(String provider)
	{
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}
	
	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// The first event value is taken as the heading in degrees, whatever sensor the view is
		// registered with.
		azimuth = event.values[0];
		
		invalidate();
	}
	
	/**
	 * Treats longitude and latitude as flat x and y and returns atan2(dx, dy) in degrees: the
	 * direction from point 1 to point 2, clockwise from north, in -180 to 180. Example: dx 1, dy 0
	 * gives 90.
	 */
	public static double calculateAngle(double x1, double y1, double x2, double y2)
	{
		double dx = x2 - x1;
		double dy = y2 - y1;
				
		return Math.atan2(dx, dy) * 180 / Math.PI;
	}
	
	public float getAzimuth()
	{
		return azimuth;
	}
	
	public void setAzimuth(float azimuth)
	{
		this.azimuth = azimuth;
		
		invalidate();
	}
	
	public static double deg2rad(double degree)
	{
		return  Math.PI  * degree/180.0;
	}

	public static double rad2deg(double rad)
	{
		return rad * 180.0 / Math.PI;
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		// The callback is notified before the superclass handles attachment; detachment below
		// follows the same order.
		if (callback != null)
		{
			callback.onImageAttached(this);
		}
		super.onAttachedToWindow();
		android.util.Log.v(getClass().getName(),"onAttachedToWindow()");
	}
	
	@Override
	protected void onDetachedFromWindow() 
	{
		if (callback != null) 
		{
			callback.onImageDetached(this);
		}
		super.onDetachedFromWindow();
		android.util.Log.v(getClass().getName(),"onDetachedFromWindow()");
	}
	
	public AttachCallback getCallback()
	{
		return callback;
	}
	public void setCallback(AttachCallback callback)
	{
		this.callback = callback;
	}
}
