package be.evletor;

public final class BuildConfig {
	public static final boolean DEBUG = true;

}
