package be.evletor.activity.modes;

/**
 * The mode activity for Night busses
 *
 */
public class NoctisActivity extends ModeActivity {
}
