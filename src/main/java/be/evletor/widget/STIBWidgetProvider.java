/*
 * Fills each home-screen widget with up to three favourite stops from the history provider,
 * nearest first. onUpdate reads the favourites once, then for each widget fills the stop slots and
 * sends the views to the AppWidgetManager. Each filled slot shows the stop, its destination and a
 * drawn line icon, and tapping it opens that stop's waiting times. Spare slots are blanked and
 * open HomeScreen instead. onReceive sends a deletion to onDeleted and reruns onUpdate for all
 * this provider's widgets when the custom update action arrives.
 */
package be.evletor.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.widget.RemoteViews;

import be.evletor.R;
import be.evletor.activity.HomeScreen;
import be.evletor.listeners.WaitingTimeLauncher;
import be.evletor.provider.STIBProvider;
import be.evletor.renderers.STIBIconView;
import be.evletor.util.Log;

public class STIBWidgetProvider extends AppWidgetProvider {
    /**
     * These arrays run in parallel: index i of each names a view of the same slot, and
     * imageIds.length sets the slot count, so the other arrays must be at least as long.
     */
    protected static int [] imageIds = {R.id.widget_destinationimg1, R.id.widget_destinationimg2, R.id.widget_destinationimg3};
    protected static int [] stopLabelIds = {R.id.widget_stib_stop1, R.id.widget_stib_stop2, R.id.widget_stib_stop3};
    protected static int [] destinationLabelIds = {R.id.widget_stib_direction1, R.id.widget_stib_direction2, R.id.widget_stib_direction3};
    protected static int [] ruleIds = {R.id.widget_rule1,R.id.widget_rule2, R.id.widget_rule3};
    protected LocationManager lm;
    /**
     * Overwritten on every onUpdate call with that call's arguments.
     */
    protected int [] appWidgetIds;
	protected AppWidgetManager appWidgetManager;
	protected Context context;
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
    	this.context=context;
    	this.appWidgetManager=appWidgetManager;
    	this.appWidgetIds=appWidgetIds;
        // Only rows of entry type 'f' with a non-empty distance, sorted by distance, so the first
        // rows are the nearest favourites.
        Cursor c = context.getContentResolver().query(STIBProvider.URI_HISTORY, null, "entrytype='f' and distance!=''", null, "distance");
        for(int widgetId: appWidgetIds){
            // Every widget shows the same favourites, from the first row.
            c.moveToFirst();
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.stib_widget);
            rv.removeAllViews(widgetId);
            int max;
            // max is the smaller of slot count and row count, e.g. 5 favourites fill 3 slots, and
            // 1 favourite fills 1 slot and blanks 2.
            if(imageIds.length<c.getCount()){
            	max=imageIds.length;
            }else{
            	max=c.getCount();
            }
            float scale = context.getResources().getDisplayMetrics().density;
            float unit=context.getResources().getDimension(R.dimen.dip)*scale;
            // Loops over every slot, not just max, so slots left over from an earlier update are
            // cleared.
            for(int i=0;i<imageIds.length;i++){
            	if(i<max){
		            String stopName = c.getString(c.getColumnIndex("stopname"));
		            String stopDestination = c.getString(c.getColumnIndex("destination"));
		            String line = c.getString(c.getColumnIndex("line"));
		            Log.v(getClass().getName(), "Distance for "+line+" "+stopName+": "+c.getString(c.getColumnIndex("distance")));
		            rv.setTextViewText(stopLabelIds[i], stopName);
		            rv.setTextViewText(destinationLabelIds[i], stopDestination);
		
		            // The icon is a square bitmap 34 units wide, drawn by an off-screen
		            // STIBIconView for this row's line.
		            Bitmap bitmap = Bitmap.createBitmap(Math.round(34*unit),Math.round(34*unit), Bitmap.Config.ARGB_8888);
		            Canvas canvas = new Canvas(bitmap);
		            STIBIconView iconview = new STIBIconView(context, null);
		            iconview.setCustomWidth(Math.round(34*unit));
		            iconview.setCustomHeight(Math.round(34*unit));
		            iconview.setLine(line);
		            iconview.draw(canvas);
		            rv.setImageViewBitmap(imageIds[i], bitmap);
		            
		    		WaitingTimeLauncher wtl=new WaitingTimeLauncher(context);
		    		// The launcher reads the current cursor row, so it must run before moveToNext
		    		// or the tap would open the next stop.
		    		wtl.loadFromFavoriteHistoryCursor(c);
		    		PendingIntent pi=wtl.createPendingIntent();
		        	
		    		rv.setOnClickPendingIntent(ruleIds[i], pi);
		            c.moveToNext();
            	}else{
		            rv.setTextViewText(stopLabelIds[i], "");
		            rv.setTextViewText(destinationLabelIds[i], "");
		
		            // A newly created ARGB_8888 bitmap is fully transparent, which hides any
		            // earlier icon.
		            Bitmap bitmap = Bitmap.createBitmap(Math.round(34*unit),Math.round(34*unit), Bitmap.Config.ARGB_8888);
		            rv.setImageViewBitmap(imageIds[i], bitmap);
		        	Intent intent = new Intent(context, HomeScreen.class);
		        	PendingIntent pi = PendingIntent.getActivity(context, 0 /* no requestCode */, intent, 0 /* no flags */);
		    		rv.setOnClickPendingIntent(ruleIds[i], pi);
            	}
            }
            appWidgetManager.updateAppWidget(widgetId, rv);
        }
        c.close();
    }
 
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
         // A missing id falls back to INVALID_APPWIDGET_ID, and the check below then drops the
         // broadcast without calling onDeleted or the superclass.
         final int appWidgetId = intent.getExtras().getInt(
               AppWidgetManager.EXTRA_APPWIDGET_ID,
               AppWidgetManager.INVALID_APPWIDGET_ID);
         if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            this.onDeleted(context, new int[] { appWidgetId });
            super.onReceive(context, intent); 
         }
      }else if("be.evletor.ACTION_UPDATE_WIDGET".equals(action)){
    	  Log.v(getClass().getName(), "ACTION_UPDATE_WIDGET!");
          // Get all ids
          AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
          // Takes the ids from the manager because this broadcast carries none, and skips onUpdate
          // when no widget is placed.
          int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context,STIBWidgetProvider.class));
          if(appWidgetIds!=null&&appWidgetIds.length>0){
              // Update all of the widgets
              this.onUpdate(context, appWidgetManager,appWidgetIds);
          }
      }
      else {
          // Other actions go to the superclass, which sends standard widget broadcasts on to
          // onUpdate and the other callbacks.
          super.onReceive(context, intent);
        }         
      }
}
