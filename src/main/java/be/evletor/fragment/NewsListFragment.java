/*
 * Lists news items from the news provider with spacer rows above and below, and opens NewsActivity
 * for a tapped item, passing its _id as an extra. The adapter and its cursor are created once per
 * fragment instance, and the cursor is closed in onDestroy.
 */
package be.evletor.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import be.evletor.R;
import be.evletor.activity.NewsActivity;
import be.evletor.adapters.NewsFeedAdapter;
import be.evletor.application.STIBApplication;

public class NewsListFragment extends ListFragment implements TitleProvider {

	private NewsFeedAdapter mNewsFeedAdapter;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
		View v = inflater.inflate(R.layout.fragment_newslist, container, false);
    	
    	ListView lv = (ListView) v.findViewById(android.R.id.list);
    	
		View headerView = new View(getActivity());
		headerView.setLayoutParams(new AbsListView.LayoutParams(10, (int) getActivity().getResources().getDimension(R.dimen.standardspacing)));
		
		View footerView = new View(getActivity());
		footerView.setLayoutParams(new AbsListView.LayoutParams(10, (int) getActivity().getResources().getDimension(R.dimen.standardspacing)));
		
		// Header and footer spacers are added in onCreateView, before the adapter is set, so
		// cursor row n appears at list position n + 1.
		lv.addHeaderView(headerView);
		lv.addFooterView(footerView);
    	
        return v;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
		
		// The query runs only when no adapter exists yet, so an instance that is still alive keeps
		// its first cursor.
		if (mNewsFeedAdapter == null)
			mNewsFeedAdapter = new NewsFeedAdapter(getActivity(),
					getActivity().getContentResolver().query(Uri.parse("content://be.evletor.android.provider/item"), null, null, null, null));
		
		setListAdapter(mNewsFeedAdapter);
		
		// Tracks a "/news" view each time the activity is created.
		STIBApplication.getInstance().track("/news");
    }

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Cursor c = mNewsFeedAdapter.getCursor();
		// List positions include the spacer header, so the cursor row is position minus 1; the
		// spacers have no row.
		if (!c.moveToPosition(position - 1))
			return;
		
		// The _id column is read as a String and passed unchanged as the item id extra.
		String itemId = c.getString(c.getColumnIndex("_id"));
		
		Intent i = new Intent(getActivity(), NewsActivity.class);
		i.putExtra("be.evletor.extra.id", itemId);
		startActivity(i);
	}

	@Override
	public void onDestroy() {
		// changeCursor with null closes the cursor that was opened in onActivityCreated.
		mNewsFeedAdapter.changeCursor(null);
		super.onDestroy();
	}

	@Override
	public String getTitle() {
		return STIBApplication.getInstance().getString(R.string.info);
	}

}
