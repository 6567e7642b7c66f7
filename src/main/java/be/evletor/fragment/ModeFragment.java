/*
 * Lists transport lines from the lines provider through a CursorLoader, filtered by the mode
 * passed to setLineMode. onCreateLoader and getTitle both read that mode, so it must be set before
 * the loader starts, and it is kept in the instance state. Tapping a line opens a dialog listing
 * its two destinations. Picking one either updates the LineFragment in the same layout or starts
 * LineActivity with the line, direction, destination and mode as extras.
 */
package be.evletor.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import be.evletor.R;
import be.evletor.activity.LineActivity;
import be.evletor.adapters.LinesAdapter;
import be.evletor.application.STIBApplication;
import be.evletor.provider.STIBProvider;
import be.evletor.util.Util;

import com.actionbarsherlock.app.SherlockListFragment;

public class ModeFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor>, TitleProvider {

	/**
	 * The extra identifier for the mode bundle extra.
	 */
	public static final String EXTRA_MODE = "be.evletor.extra.mode";
	
	/**
	 * The selected line's identifier.
	 */
	private String                      line;
	/**
	 * The available destinations for the given line.
	 */
	private String[]                    destinations;
	/**
	 * The list model for the lines.
	 */
	private LinesAdapter                linesAdapter;
	
	/**
	 * Mode of the last tapped row, kept for the destination dialog's click listener.
	 */
	private String tempMode;
	
	/**
	 * Either "ALL", "BN" or a single mode code such as "T"; it must be non-null when
	 * onCreateLoader or getTitle runs.
	 */
	private String mMode;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View v = inflater.inflate(R.layout.fragment_lines, container, false);
    	
    	ListView lv = (ListView) v.findViewById(android.R.id.list);
    	
		View headerView = new View(getActivity());
		headerView.setLayoutParams(new AbsListView.LayoutParams(10, (int) getActivity().getResources().getDimension(R.dimen.standardspacing)));
		
		View footerView = new View(getActivity());
		footerView.setLayoutParams(new AbsListView.LayoutParams(10, (int) getActivity().getResources().getDimension(R.dimen.standardspacing)));
		
		// Spacers are added here, before onActivityCreated sets the adapter, so cursor row n
		// appears at list position n + 1.
		lv.addHeaderView(headerView);
		lv.addFooterView(footerView);
    	
        return v;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
    	// A restored mode replaces the one set by setLineMode.
    	if (savedInstanceState != null)
    		mMode = savedInstanceState.getString(EXTRA_MODE);
    	
        // Create an empty adapter we will use to display the loaded data.
        if (linesAdapter == null) {
        	// Adapter and loader are created once per instance; initLoader with id 0 reuses an
        	// existing loader instead of starting a new query.
        	linesAdapter = new LinesAdapter(getActivity(), null);
        	getLoaderManager().initLoader(0, null, this);
        }
        
		getListView().setAdapter(linesAdapter);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	
    	outState.putString(EXTRA_MODE, mMode);
    	Log.v(getClass().getName(), "onSaveInstanceState");
    	
    	super.onSaveInstanceState(outState);
    }
	
	public void setLineMode(String mode) {
		mMode = mode;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		final Cursor c = linesAdapter.getCursor();
		// Subtracting 1 skips the spacer header added in onCreateView; the spacers have no row.
		if (!c.moveToPosition(position - 1))
			return;
		
		// The line id is read from the "id" column and kept in a field for the dialog listener.
		line = c.getString(c.getColumnIndex("id"));
		String destination1 = c.getString(c.getColumnIndex("destination1"));
		String destination2 = c.getString(c.getColumnIndex("destination2"));
		
		// The index of the chosen destination sets the direction: which 0 gives "1" and which 1
		// gives "2".
		destinations = new String[] {destination1, destination2};
		tempMode = c.getString(c.getColumnIndex("mode"));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.ligne) + " " + Util.formatLine(line));

        ArrayAdapter<String> simpleAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.simple_list_item_1, destinations);

        builder.setAdapter(simpleAdapter, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                // A LineFragment found in this layout is updated in place; otherwise a separate
                // LineActivity shows the line.
                LineFragment lineFragment = (LineFragment) getFragmentManager().findFragmentById(R.id.fragmentLine);
                if (lineFragment == null) {

                    Intent i = new Intent(getActivity(), LineActivity.class);

                    i.putExtra(LineFragment.EXTRA_LINE, line);
                    i.putExtra(LineFragment.EXTRA_DIRECTION, Integer.toString(which + 1));
                    i.putExtra(LineFragment.EXTRA_DESTINATION, destinations[which]);
                    i.putExtra(LineFragment.EXTRA_MODE, tempMode);
                    startActivity(i);
                } else {
                    lineFragment.setupLineDirectionModeAndDestination(line, Integer.toString(which + 1), tempMode, destinations[which]);
                }
            }
        });

        builder.show();
	}
	
	@Override
    public void onDestroy() {
		Log.v(getClass().getName(), "Fragment destroyed");
    	super.onDestroy();
    }

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
		String where = null;
		// Builds the selection: "ALL" gives null, meaning every line; "BN" gives buses and Noctis;
		// any other mode such as "T" gives "mode='T'".
		if (mMode.equals("ALL") || mMode.equals("BN")) {
			if (mMode.equals("BN")) {
				// Bus & Noctis
				where = "mode='B' or mode='N'";
			}
		} else {
			where = "mode='" + mMode + "'";
		}
		
		return new CursorLoader(getActivity(),
				STIBProvider.URI_LINES,
				null,
				where,
				null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// swapCursor does not close the previous cursor, because the loader owns its cursors.
		linesAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursor) {
		// Drops the adapter's reference when the loader's data is no longer valid.
		linesAdapter.swapCursor(null);
	}

	@Override
	public String getTitle() {
		// "B" and "BN" both get the bus title; any mode not listed gives null.
		return mMode.equals("ALL") ? STIBApplication.getInstance().getString(R.string.lignes) : 
			(mMode.equals("BN") || mMode.equals("B")) ? STIBApplication.getInstance().getString(R.string.bus) :
			(mMode.equals("T")) ? STIBApplication.getInstance().getString(R.string.tram) :
			(mMode.equals("M")) ? STIBApplication.getInstance().getString(R.string.metro) :
			(mMode.equals("N")) ? STIBApplication.getInstance().getString(R.string.noctis) :
			null;
	}
}
