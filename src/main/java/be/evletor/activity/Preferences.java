/*
 * Settings screen built from an XML resource that keeps the push library in step with the app's
 * stored settings. Any change to a shared preference re-applies sound, vibration and push on or
 * off, and two keys also show a restart toast.
 */
package be.evletor.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import be.evletor.R;
import be.evletor.application.STIBApplication;

import com.urbanairship.push.PushManager;

public class Preferences extends PreferenceActivity 
implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setTitle(R.string.settings);
        addPreferencesFromResource(R.xml.preferences);
        STIBApplication.getInstance().track("/preferences");
        
        STIBApplication.getInstance().getPreferences().registerOnSharedPreferenceChangeListener(this);
        // Calling the listener once with nulls applies the stored values now; the null key skips
        // the toast.
        onSharedPreferenceChanged(null, null);
	}
	
	@Override
	protected void onDestroy() {
		// Unregistered here because it was registered in onCreate on the application's shared
		// preferences.
		STIBApplication.getInstance().getPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Whatever key changed, all three settings are applied again from the stored values.
		if(STIBApplication.getInstance().hasSoundForNotifications())
			PushManager.shared().getPreferences().setSoundEnabled(true);
		else
			PushManager.shared().getPreferences().setSoundEnabled(false);
		
		if(STIBApplication.getInstance().hasVibrateForNotifications())
			PushManager.shared().getPreferences().setVibrateEnabled(true);
		else
			PushManager.shared().getPreferences().setVibrateEnabled(false);
		
		if(STIBApplication.getInstance().hasPushNotifications())
			PushManager.enablePush();
		else
			PushManager.disablePush();
		
		if(key!=null)
		{
			// These two settings show a restart toast; the group modes are read in HomeScreen's
			// onCreate.
			if(key.equals("favoritesFirstPref") || key.equals("be.evletor.groupmodes"))
			{
				Toast.makeText(this, R.string.pleasereboot, Toast.LENGTH_SHORT).show();
			}
		}
	}

}
