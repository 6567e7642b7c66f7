package be.evletor.activity.modes;

/**
 * The mode activity for metro
 *
 */
public class MetroActivity extends ModeActivity {
}
