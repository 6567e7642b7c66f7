package be.evletor.activity.modes;

/**
 * The mode activity for busses
 *
 */
public class BusActivity extends ModeActivity {
}
