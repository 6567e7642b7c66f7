/*
 * Stand-in for the Urban Airship push library: see com.urbanairship.AirshipConfigOptions.
 */
package com.urbanairship.push;

import java.util.HashSet;
import java.util.Set;

public class PushPreferences {

	/**
	 * Held in memory only here, whereas the library's preferences persist across app restarts.
	 */
	private boolean pushEnabled;
	private boolean soundEnabled;
	private boolean vibrateEnabled;
	private Set<String> tags = new HashSet<String>();

	public boolean isPushEnabled() {
		return pushEnabled;
	}

	void setPushEnabled(boolean enabled) {
		pushEnabled = enabled;
	}

	public boolean isSoundEnabled() {
		return soundEnabled;
	}

	public void setSoundEnabled(boolean enabled) {
		soundEnabled = enabled;
	}

	public boolean isVibrateEnabled() {
		return vibrateEnabled;
	}

	public void setVibrateEnabled(boolean enabled) {
		vibrateEnabled = enabled;
	}

	public Set<String> getTags() {
		return tags;
	}

	public void setTags(Set<String> tags) {
		this.tags = new HashSet<String>(tags);
	}
}
