/*
 * Shows one line and direction by hosting a LineFragment declared in the layout. Line, direction,
 * mode and destination come from intent extras; they set the title and are passed to the fragment
 * in one call.
 */
package be.evletor.activity;

import android.os.Bundle;

import be.evletor.R;
import be.evletor.fragment.LineFragment;
import be.evletor.util.Util;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

public class LineActivity extends SherlockFragmentActivity {
	public static final String EXTRA_LINE = "line";
	public static final String EXTRA_MODE = "mode";
	public static final String EXTRA_DIRECTION = "direction";
	public static final String EXTRA_DESTINATION = "destination";
	
	protected static final String EXTRA_RELOAD = "false";
	
	protected String line;
	protected String mode;
	protected String direction;
	protected String destination;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_line);
		line = getIntent().getStringExtra(EXTRA_LINE);
		direction = getIntent().getStringExtra(EXTRA_DIRECTION);
		mode = getIntent().getStringExtra(EXTRA_MODE);
		destination = getIntent().getStringExtra(EXTRA_DESTINATION);
		
		// Title is the line label, the formatted line, the direction label and the destination,
		// joined by spaces.
		setTitle(getString(R.string.ligne) + " " + Util.formatLine(line) + " "
				+ getString(R.string.direction) + " " + destination);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// The fragment comes from the layout, so it exists after setContentView, and the cast
		// needs that id to hold a LineFragment.
		LineFragment lineFragment = (LineFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentLine);
		lineFragment.setupLineDirectionModeAndDestination(line, direction, mode, destination);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every action-bar item, the up arrow included, closes this screen.
		finish();
		return true;
	}

}
