/*
 * Registers an activity for beaming and routes NDEF-discovered intents to it.
 */
package be.evletor.beam;

import android.app.Activity;
import android.content.Intent;

public interface IBeamer {

	boolean registerActivity(Activity activity);

	void checkAndHandleIntent(Intent intent);

}
