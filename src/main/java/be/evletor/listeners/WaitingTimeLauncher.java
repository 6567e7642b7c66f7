/*
 * Opens the real-time and schedule view for one stop and line. It holds the line, itinerary, mode,
 * stop and destination, given to the constructor or read from a cursor row. On click or launch()
 * it hands them to a RealtimeAndScheduleFragment already in the host FragmentActivity's layout;
 * otherwise it starts WaitingTimeActivity with them as extras. createPendingIntent wraps that
 * intent in a back stack that begins at MainActivity.
 */
package be.evletor.listeners;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.TaskStackBuilder;
import android.view.View;

import be.evletor.R;
import be.evletor.activity.WaitingTimeActivity;
import be.evletor.activity.v2.MainActivity;
import be.evletor.fragment.RealtimeAndScheduleFragment;

public class WaitingTimeLauncher implements View.OnClickListener {

	protected String line;
	protected String iti;
	protected String mode;
	protected String haltNumber;
	protected String haltName;
	protected String destination;
	protected Context ctx;

	public void onClick(View v) {
		launch();
	}
	
	/**
	 * Leaves the stop fields null until loadFromFavoriteHistoryCursor fills them.
	 */
	public WaitingTimeLauncher(Context ctx){
		this.ctx = ctx;
	}

	/**
	 * Reads the cursor's current row by column name, taking the stop number from column stop and
	 * its name from stopname.
	 */
	public void loadFromFavoriteHistoryCursor(Cursor c) {
		line = c.getString(c.getColumnIndex("line"));
		iti = c.getString(c.getColumnIndex("iti"));
		mode = c.getString(c.getColumnIndex("mode"));
		haltNumber = c.getString(c.getColumnIndex("stop"));
		haltName = c.getString(c.getColumnIndex("stopname"));
		destination = c.getString(c.getColumnIndex("destination"));
	}

	public WaitingTimeLauncher(Context ctx, String line, String iti,
			String mode, String haltNumber, String haltName,
			String destination) {
		this.line = line;
		this.iti = iti;
		this.mode = mode;
		this.haltNumber = haltNumber;
		this.haltName = haltName;
		this.destination = destination;
		this.ctx = ctx;
	}

	public void launch() {
		if (ctx instanceof FragmentActivity) {
			FragmentActivity activity = (FragmentActivity) ctx;
			RealtimeAndScheduleFragment waitingTimeFragment = (RealtimeAndScheduleFragment) activity
					.getSupportFragmentManager().findFragmentById(
							R.id.fragmentRealtimeAndSchedule);
			// When the host layout embeds the fragment, it is updated in place and no activity
			// starts.
			if (waitingTimeFragment != null) {
				waitingTimeFragment.setupFragment(line, iti, mode, destination,
						haltNumber,haltName);
			} else {
				Intent i = createIntent();
				ctx.startActivity(i);
			}
		} else {
			Intent i = createIntent();
			ctx.startActivity(i);
		}
	}

	public Intent createIntent() {
		Intent i = new Intent().setClass(ctx, WaitingTimeActivity.class);
		i.putExtra("be.evletor.DESTINATION", destination);
		i.putExtra("be.evletor.HALTNAME", haltName);
		i.putExtra("be.evletor.HALTNUMBER", haltNumber);
		i.putExtra("be.evletor.ITINERARY", iti);
		i.putExtra("be.evletor.LINENUMBER", line);
		i.putExtra("be.evletor.MODE", mode);
		// Using the intent's own URI as its data makes intents for different stops differ under
		// Intent.filterEquals, so PendingIntents built from them are not merged.
		i.setData(Uri.parse(i.toUri(0)));
		return i;
	}

	public PendingIntent createPendingIntent() {

		TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(ctx);
		taskStackBuilder.addNextIntent(new Intent(ctx, MainActivity.class));
		taskStackBuilder.addNextIntent(createIntent());

		// With request code 0 and no flags, an existing matching PendingIntent is returned
		// unchanged; the per-stop data URI keeps each stop's intent distinct.
		return taskStackBuilder.getPendingIntent(0, 0);

	}

}
