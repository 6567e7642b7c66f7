package be.evletor.activity.modes;

/**
 * The mode activity for trams
 *
 */
public class TramActivity extends ModeActivity {
}
