/*
 * Shows the transport lines of one mode in a list and lets the user open a line in one direction.
 * onCreate reads the mode from the intent, turns it into a filter, queries the provider's lines
 * URI and hands the cursor to a LinesAdapter. A click reads the row's line, two destinations and
 * mode into fields, then shows a dialog listing both destinations. Picking one starts LineActivity
 * with those fields as extras.
 */
package be.evletor.activity.modes;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import be.evletor.R;
import be.evletor.activity.LineActivity;
import be.evletor.adapters.LinesAdapter;
import be.evletor.provider.STIBProvider;
import be.evletor.util.Util;

/**
 * ModeActivity, to display a mode-specific list of lines
 *
 */
public class ModeActivity extends ListActivity {

	/**
	 * Filled by onListItemClick and read later by the dialog listener, so they always hold the row
	 * clicked last.
	 */
	private String line;
	private String mode;
	private String[] destinations;

	public static final String EXTRA_MODE = "be.evletor.MODE";

	protected LinesAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listlayout);

		mode = getIntent().getStringExtra(EXTRA_MODE);
		String where = null;
		String[] whereArgs = null;

		// "ALL" leaves where null, so every line is returned. "BN" matches bus and night lines
		// together. Any other code is bound as an argument: "T" gives "mode=?" with {"T"}.
		if (!mode.equals("ALL") && !mode.equals("BN")) {
			where = "mode=?";
			whereArgs = new String[] { mode };
		} else if (mode.equals("BN"))
			where = "mode='B' or mode='N'";

		Cursor c = getContentResolver().query(STIBProvider.URI_LINES, null,
				where, whereArgs, null);
		adapter = new LinesAdapter(this, c);
		setListAdapter(adapter);

	}

	@Override
	protected void onDestroy() {
		// Detaches the cursor from the adapter before the activity is torn down.
		adapter.changeCursor(null);
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		Cursor c = adapter.getCursor();
		// A list position is a cursor row, because the adapter is built on this cursor.
		c.moveToPosition(position);

		line = c.getString(c.getColumnIndex("id"));
		String destination1 = c
				.getString(c.getColumnIndex("destination1"));
		String destination2 = c
				.getString(c.getColumnIndex("destination2"));
		destinations = new String[] { destination1, destination2 };
		// The row's own mode replaces the screen's mode, so a night line picked from the "BN" list
		// passes "N", not "BN".
		mode = c.getString(c.getColumnIndex("mode"));

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getString(R.string.ligne) + " " + Util.formatLine(line));
		builder.setItems(destinations, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				Intent i = new Intent(ModeActivity.this, LineActivity.class);

				i.putExtra("line", line);
				// Direction is one-based text: the first destination gives "1" and the second
				// gives "2".
				i.putExtra("direction", Integer.toString(which + 1));
				i.putExtra("destination", destinations[which]);
				i.putExtra("mode", mode);

				ModeActivity.this.startActivity(i);
			}
		});

		builder.show();

		super.onListItemClick(l, v, position, id);
	}

}
