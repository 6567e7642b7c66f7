/*
 * Shows waiting times for the stops nearest the device's network location. Each resume sets up the
 * list adapter once, asks the network provider for location updates and resets a flag, so only the
 * first fix after resuming is used. That fix stops the updates, clears the list and starts a
 * background fetch of the closest stops. When the fetch returns, a waiting-time task starts for
 * each of up to six stops, and each result is added to the adapter through the listener callback.
 * Updates are removed again in onPause.
 */
package be.evletor.fragment;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import be.evletor.R;
import be.evletor.adapters.NowSectionedAdapter;
import be.evletor.application.STIBApplication;
import be.evletor.exception.STIBException;
import be.evletor.messages.ClosestStopsMessage;
import be.evletor.model.WaitingTimes;
import be.evletor.parsers.ClosestStopParser;
import be.evletor.task.WaitingTimeTask;

import com.actionbarsherlock.app.SherlockListFragment;

import java.util.ArrayList;
import java.util.List;

public class NowFragment extends SherlockListFragment implements LocationListener, WaitingTimeTask.OnWaitingTimesReceivedListener, TitleProvider {
    private LocationManager mLocationManager;
    private Double          mLatitude;
    private Double          mLongitude;
    /**
     * Set by the first fix after a resume; later fixes are ignored until onResume clears it.
     */
    private boolean         mLocationSet = false;
    /**
     * Stays null until a location arrives, and onWaitingTimesReceived uses that to drop results
     * that come in before any fix.
     */
    private List<WaitingTimes> mWaitingTimes;
    private NowSectionedAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter and footer are built only on the first resume, so later resumes do not stack
        // extra footers.
        if(this.mAdapter == null) {

            this.mAdapter = new NowSectionedAdapter(getActivity());


            View footerView = new View(getActivity());
            // The empty footer's height is the standardspacing dimension, which leaves a gap under
            // the last row.
            footerView.setLayoutParams(new AbsListView.LayoutParams(10, (int)getActivity().getResources().getDimension(R.dimen.standardspacing)));
            getListView().addFooterView(footerView);

        }

        // addFooterView runs before setListAdapter, the order older ListView versions require.
        setListAdapter(mAdapter);

        // Updates come at most every 1000 ms and only after the device moves at least 10 metres.
        this.mLocationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                1000,
                10, this);
        this.mLocationSet = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        this.mLocationManager.removeUpdates(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_now, container, false);
    }

    /**
     * A null coordinate is left out of the query. With 50.8 and 4.35 the result ends in
     * "?1=1&latitude=50.8&longitude=4.35&lang=" plus the app language. The fixed "1=1" lets every
     * later parameter start with "&".
     */
    protected String getUrl(Double latitude, Double longitude) {
        String url = "http://m.evletor.be/api/getclosestops.php?1=1";

        if(latitude != null) {
            url += "&latitude=" + latitude;
        }

        if(longitude != null) {
            url += "&longitude=" + longitude;
        }

        url += "&lang=" + STIBApplication.getInstance().getLanguage();
        return url;
    }

    @Override
    public void onLocationChanged(Location location) {
        if(!this.mLocationSet) {
            this.mLocationSet = true;
            // Removing updates here means no further fix reaches this method until the next resume
            // subscribes again.
            this.mLocationManager.removeUpdates(this);
            this.mWaitingTimes = new ArrayList<WaitingTimes>();

            this.mLatitude = location.getLatitude();
            this.mLongitude = location.getLongitude();

            // Clears rows from the previous lookup before the new stops are fetched.
            this.mAdapter.clear();
            (new FetchClosestStopTask()).execute();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onWaitingTimesReceived(WaitingTimeTask task, WaitingTimes waitingTimes) {
        if(this.mWaitingTimes != null) {
            this.mAdapter.addWaitingTimes(waitingTimes);
        }
    }

    @Override
    public String getTitle() {
        return "Now";
    }

    private class FetchClosestStopTask extends AsyncTask<Void, Integer, List<ClosestStopsMessage>> {
        @Override
        protected List<ClosestStopsMessage> doInBackground(Void... params) {
            // Stays null when the parser throws, and onPostExecute then shows nothing.
            List<ClosestStopsMessage> stops = null;

            try {
                ClosestStopParser parser = new ClosestStopParser(getUrl(mLatitude, mLongitude));
                stops = parser.parse();
            } catch (STIBException e) {
                e.printStackTrace();
            }

            return stops;
        }

        @Override
        protected void onPostExecute(List<ClosestStopsMessage> result) {
            // With no stops, the list stays empty, as onLocationChanged left it.
            if(result == null || result.isEmpty()) {

            } else {
                // Start a waiting time lookup for at most the six closest stops
                for (int i = 0; i < 6 && i < result.size(); i++) {
                    ClosestStopsMessage msg = result.get(i);
                    // Each task gets the stop id, the line and destination code of the stop's
                    // first destination, and the app language. It reports back to this fragment.
                    WaitingTimeTask wtt = new WaitingTimeTask(msg.getId(), msg.getDestinations().get(0).getLine(), "X", msg.getDestinations().get(0).getDestinationCode(), STIBApplication.getInstance().getLanguage(), NowFragment.this);
                    wtt.execute();
                    Log.v(this.getClass().getName(), "Executing for stop!");
                }
            }
        }
    }
}
