/*
 * Builds a registered Beamer, throwing BeamNotSupportedException when the platform is older than
 * Ice Cream Sandwich or the device has no NFC adapter.
 */
package be.evletor.beam;

import android.app.Activity;
import android.os.Build;

public class BeamerFactory {

	/**
	 * Extending Throwable makes this a checked exception that callers must catch or declare.
	 */
	public static class BeamNotSupportedException extends Throwable {

		private static final long serialVersionUID = -5611500861667850963L;

		public BeamNotSupportedException() {
			super("Beam is not supported on this device.");
		}
	}

	public static IBeamer registerActivityForBeam(Activity activity)
			throws BeamNotSupportedException {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			throw new BeamNotSupportedException();
		}
		IBeamer beamer = new Beamer();
		if (!beamer.registerActivity(activity)) {
			throw new BeamNotSupportedException();
		}
		return beamer;
	}
}
