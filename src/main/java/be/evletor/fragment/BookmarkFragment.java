/*
 * Shows either favorite or history entries from the history provider in one list, switched by two
 * segmented buttons, and opens waiting times for a tapped entry. The active tab comes from the
 * saved instance state or, on a fresh start, from the choice stored in the application, and every
 * button click stores it back there. Switching tabs re-queries the provider with entrytype 'f' or
 * 'h', swaps the adapter's cursor, restyles the buttons and asks the hosting MainActivity to
 * refresh its title indicator, while getTitle names the active tab.
 */
package be.evletor.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import be.evletor.R;
import be.evletor.activity.v2.MainActivity;
import be.evletor.adapters.BookmarkAdapter;
import be.evletor.application.STIBApplication;
import be.evletor.listeners.WaitingTimeLauncher;
import be.evletor.provider.STIBProvider;

import com.actionbarsherlock.app.SherlockListFragment;

public class BookmarkFragment extends SherlockListFragment implements View.OnClickListener, AdapterView.OnItemClickListener, TitleProvider {

	/**
	 * Bundle key under which the active tab survives recreation.
	 */
	private final static String EXTRA_CURRENT_ITEM = "be.evletor.extra.current_item";
	
	/**
	 * Tab codes: these values are stored in the application's bookmark mode and mapped to
	 * entrytype "f" (favorites) or "h" (history) in queries and in the adapter type.
	 */
	private final static int ITEM_FAVORITES = 0;
	private final static int ITEM_HISTORY = 1;
	
	private Button mButtonFavorites;
	private Button mButtonHistory;
	
	private BookmarkAdapter mBookmarkAdapter;
	
	/**
	 * Default only; onCreate always overwrites it before any view exists.
	 */
	private int mActiveItem = ITEM_FAVORITES;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bookmarks, container, false);
    }
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
		mButtonFavorites = (Button) getView().findViewById(R.id.buttonFavorites);
		mButtonHistory = (Button) getView().findViewById(R.id.buttonHistory);
		
		// Runs only after both buttons are looked up, because updateButtons dereferences them.
		updateButtons();
		
		mButtonFavorites.setOnClickListener(this);
		mButtonHistory.setOnClickListener(this);
	
		mBookmarkAdapter = new BookmarkAdapter(getActivity(), getCursor(mActiveItem));
		// The adapter type letter must match the entrytype used by getCursor for the same tab.
		mBookmarkAdapter.setType(mActiveItem == ITEM_FAVORITES ? "f" : "h");
		
		View footerView = new View(getActivity());
		footerView.setLayoutParams(new AbsListView.LayoutParams(10, (int) getActivity().getResources().getDimension(R.dimen.standardspacing)));
		
		// Empty header item adding spacing above the list
		View headerView = new View(getActivity());
		headerView.setLayoutParams(new AbsListView.LayoutParams(10, (int) getActivity().getResources().getDimension(R.dimen.standardspacing)));
		
		ListView listView = getListView();
		listView.setOnItemClickListener(this);
		listView.addFooterView(footerView);
		// Header and footer spacers, each one standardspacing high, are added before setAdapter,
		// which older ListView versions require.
		listView.addHeaderView(headerView);
		listView.setAdapter(mBookmarkAdapter);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	// A saved state wins over the stored application preference, so a rotation keeps the tab
    	// shown just before it.
    	if (savedInstanceState != null) {
    		mActiveItem = savedInstanceState.getInt(EXTRA_CURRENT_ITEM);
    	} else {
    		mActiveItem = STIBApplication.getInstance().getSelectedBookmarkMode();
    	}
    	
    	super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putInt(EXTRA_CURRENT_ITEM, mActiveItem);
    }
     
	@Override
	public void onClick(View v) {
		// A click from any other view leaves mActiveItem unchanged but still stores the mode and
		// refreshes the UI.
		if (v.getId() == R.id.buttonFavorites) {
			mActiveItem = ITEM_FAVORITES;
		} else if (v.getId() == R.id.buttonHistory) {
			mActiveItem = ITEM_HISTORY;
		}
		
		// Save state for next launch
		STIBApplication.getInstance().setSelectedBookmarkMode(mActiveItem);
		
		updateUI();
	}
	
	private void updateUI() {
		// changeCursor closes the previous cursor, so each tab switch releases the old query.
		mBookmarkAdapter.changeCursor(getCursor(mActiveItem));
		mBookmarkAdapter.setType(mActiveItem == ITEM_FAVORITES ? "f" : "h");
		
		// Refresh title indicators
		if (getActivity() != null) {
			((MainActivity) getActivity()).updateTitleIndicator();
		}
		
		updateButtons();
	}
	
	private void updateButtons() {
		// Exactly one button shows the pressed background: favorites uses the left segment,
		// history the right segment.
		mButtonFavorites.setBackgroundResource(mActiveItem == ITEM_FAVORITES ? R.drawable.bg_segmentedbar_pressed_left: R.drawable.bg_segmentedbar_default_left);
		mButtonHistory.setBackgroundResource(mActiveItem == ITEM_HISTORY ? R.drawable.bg_segmentedbar_pressed_right : R.drawable.bg_segmentedbar_default_right);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		Cursor c = mBookmarkAdapter.getCursor();
		// List positions count the spacer header, so the cursor row is one less. List position 1
		// is row 0; the spacers have no row and open nothing.
		if (!c.moveToPosition(position - 1))
			return;
		
		// The cursor is already moved to the tapped row, so the launcher reads that entry's fields
		// from it.
		WaitingTimeLauncher wtl = new WaitingTimeLauncher(getActivity());
		wtl.loadFromFavoriteHistoryCursor(c);
		wtl.launch();
	}
	
	@Override
    public void onDestroy() {
    	// Closes the current cursor along with the fragment.
    	mBookmarkAdapter.changeCursor(null);
    	super.onDestroy();
    }
	
	private Cursor getCursor(int cursorType) {
		// Favorites are ordered by their distance column; history is ordered by highest _id first.
		return getActivity().getContentResolver().query(STIBProvider.URI_HISTORY,
				null,
				"entrytype='" + (cursorType == ITEM_FAVORITES ? "f" : "h") + "'", null,
				cursorType == ITEM_FAVORITES ? "distance" : "_id desc");
	}

	@Override
	public String getTitle() {
		// Reads the current tab each time it is called, so it changes after a click.
		return STIBApplication.getInstance().getString(mActiveItem == ITEM_FAVORITES ? R.string.favorites : R.string.history);
	}

}
