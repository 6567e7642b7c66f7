/*
 * Holds the app's own permission name as a string constant for other code to refer to.
 */
package be.evletor;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE="be.evletor.permission.C2D_MESSAGE";
	}
}
