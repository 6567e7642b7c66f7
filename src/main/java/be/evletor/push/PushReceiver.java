/*
 * Reacts to a tapped push notification by resetting the application's last dismissed home message
 * id to -1 and opening MainActivity.
 */
package be.evletor.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import be.evletor.activity.v2.MainActivity;
import be.evletor.application.STIBApplication;

public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if("com.urbanairship.push.NOTIFICATION_OPENED".equals(intent.getAction()))
        {
        	STIBApplication.getInstance().setLastHomeMessageDismissedId(-1);
            Intent i = new Intent(ctx, MainActivity.class);
            // A receiver's context is not an activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        }
    }

}
