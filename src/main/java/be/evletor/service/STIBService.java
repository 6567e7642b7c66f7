/*
 * An IntentService that runs one fetch routine per incoming Intent on its worker thread, chosen by
 * the action. The routines search stops, load an itinerary, load lines, load the home message, or
 * start a separate thread for the RSS feed. Search, itinerary and line results are bulk-inserted
 * through the content resolver under STIBProvider URIs. Most routines report the outcome by
 * broadcast, either as a success flag or as a result count. A shared atomic counter of running
 * requests is changed through public methods that broadcast its new value after each change.
 */
package be.evletor.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import be.evletor.R;
import be.evletor.application.STIBApplication;
import be.evletor.exception.STIBException;
import be.evletor.messages.ClosestStopsMessage;
import be.evletor.messages.GeneralMessage;
import be.evletor.parsers.ClosestStopParser;
import be.evletor.parsers.GeneralMessageParser;
import be.evletor.parsers.ItineraryParser;
import be.evletor.parsers.LineParser;
import be.evletor.parsers.RSSFeedParser;
import be.evletor.provider.STIBProvider;
import be.evletor.util.FetchThread;
import be.evletor.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class STIBService extends IntentService {

	/**
	 * These action strings name both the requests this service accepts and the result broadcasts
	 * it sends back.
	 */
	public static final String ACTION_FETCHFEEDITEMS = "be.evletor.action.fetchfeeditems";
	public static final String ACTION_SEARCH = "be.evletor.action.search";
	public static final String ACTION_FETCHITINERARY = "be.evletor.action.fetchitinerary";
	public static final String ACTION_FETCHITINERARY_RESULT = "be.evletor.action.fetchitineraryresult";
	public static final String ACTION_FETCHLINES = "be.evletor.action.fetchlines";
	public static final String ACTION_FETCHMESSAGE = "be.evletor.action.fetchmessage";
	public static final String ACTION_FETCHMESSAGE_COMPLETED = "be.evletor.action.fetchmessagecompleted";
	public static final String ACTION_FETCHLINES_COMPLETED = "be.evletor.action.fetchlinecompleted";
	public static final String ACTION_RESULT_SEARCH_RESULT = "be.evletor.action.resultsearchresult";
	public static final String ACTION_ERROR_FETCHING_SEARCH_RESULT = "be.evletor.action.errorsearchresult";
	
	public static final String EXTRA_QUERY = "be.evletor.extra.query";
	public static final String EXTRA_LINE = "be.evletor.extra.line";
	public static final String EXTRA_MODE = "be.evletor.extra.mode";
	public static final String EXTRA_DESTINATIONCODE = "be.evletor.extra.destinationcode";
	public static final String EXTRA_SUCCESS = "be.evletor.extra.success";
	public static final String EXTRA_UNAVAILABILITY_MESSAGE = "be.evletor.extra.unavailability.message";
	public static final String EXTRA_COUNT = "be.evletor.extra.count";
	public static final String EXTRA_NOTIFY = "be.evletor.extra.notify";

	// Total number of requests currently running
	private final AtomicInteger requestCounter = new AtomicInteger(0);

	public STIBService() {
		super("STIBService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// An Intent with any other action is ignored.
		if (ACTION_FETCHFEEDITEMS.equals(intent.getAction())) {
			getFeedItems();
		} else if (ACTION_SEARCH.equals(intent.getAction())) {
			searchStops(intent.getStringExtra(EXTRA_QUERY));
		} else if (ACTION_FETCHITINERARY.equals(intent.getAction())) {
			fetchItinerary(	intent.getStringExtra(EXTRA_LINE), 
							intent.getStringExtra(EXTRA_DESTINATIONCODE), 
							intent.getStringExtra(EXTRA_MODE));
		}else if (ACTION_FETCHLINES.equals(intent.getAction())) {
			fetchLines();
		}else if (ACTION_FETCHMESSAGE.equals(intent.getAction())){
			// notify defaults to true when the extra is absent; fetchMessage only logs it.
			boolean notify = intent.getBooleanExtra(EXTRA_NOTIFY, true);
			fetchMessage(notify);
		}
	}

	/**
	 * Unlike the other routines, this one hands its work to a started FetchThread and returns
	 * without waiting, and it takes the language from Locale.getDefault rather than from the
	 * resource configuration.
	 */
	public void getFeedItems() {
		RSSFeedParser parser;
		String language = Locale.getDefault().getLanguage();

		parser = new RSSFeedParser(String.format(getString(R.string.rsstravaux), language));
		FetchThread thread = new FetchThread("be.evletor.action.fetchrss", parser, this);

		thread.start();
	}

	public void searchStops(String query) {
		// getLanguage(false) yields only "fr" or "nl"; the query is URL-encoded both here and in
		// the provider URI below.
		String url = "http://m.evletor.be/api/search.php?query=" + URLEncoder.encode(query) + "&lang=" + getLanguage(false);
		ClosestStopParser csp;
		try {
			csp = new ClosestStopParser(url);
			Log.v(getClass().getName(), "URL: " + url);
			List<ClosestStopsMessage> csm = csp.parse();
			List<ContentValues> contentValuesList = new ArrayList<ContentValues>();
			for (ClosestStopsMessage msg : csm) {
				contentValuesList.addAll(msg.toContentValuesList());
			}
			// Each ClosestStopsMessage can expand into several rows. With no rows the insert is
			// skipped, but the result broadcast still goes out with count 0.
			if (contentValuesList.size() > 0) {
				getContentResolver().bulkInsert(Uri.withAppendedPath(STIBProvider.SEARCH_URI, URLEncoder.encode(query)),
						contentValuesList.toArray(new ContentValues[0]));
			}
			Intent i = new Intent(ACTION_RESULT_SEARCH_RESULT);
			i.putExtra(EXTRA_COUNT, contentValuesList.size());
			sendBroadcast(i);
		} catch (STIBException e) {
			e.printStackTrace();
			Intent i = new Intent(ACTION_ERROR_FETCHING_SEARCH_RESULT);
			sendBroadcast(i);
		}
	}

	public void fetchItinerary(String line, String destinationCode, String mode) {

		String url = "http://m.evletor.be/api/getitinerary.php?1=1";

		// All four parameters are always appended, so a missing extra becomes the text "null" in
		// the URL.
		url += "&line=" + line;
		url += "&mode=" + mode;
		url += "&iti=" + destinationCode;
		url += "&lang=" + getLanguage(false);

		Log.v(getClass().getName(), url);

		try {
			ItineraryParser parser = new ItineraryParser(url, line, destinationCode, mode);

			List<ContentValues> stops = parser.parse();
			// The path "line/destinationCode" under URI_ITINERARY keys the stored stops to this
			// itinerary.
			getContentResolver().bulkInsert(Uri.withAppendedPath(STIBProvider.URI_ITINERARY, line + "/" + destinationCode),
					stops.toArray(new ContentValues[0]));

			Intent i = new Intent(ACTION_FETCHITINERARY_RESULT);
			i.putExtra(EXTRA_UNAVAILABILITY_MESSAGE, parser.getUnavailabilityMessage());
			i.putExtra(EXTRA_SUCCESS, true);
			sendBroadcast(i);

		} catch (STIBException e) {
			e.printStackTrace();
			Intent i = new Intent(ACTION_FETCHITINERARY_RESULT);
			i.putExtra(EXTRA_SUCCESS, false);
			sendBroadcast(i);
		}

	}

	private void fetchLines() {
		
		// The intent is built up front so that every path, whether data, empty list or
		// STIBException, ends in exactly one broadcast with EXTRA_SUCCESS set.
		Intent i = new Intent(ACTION_FETCHLINES_COMPLETED);
		
		try{
			LineParser parser = new LineParser("http://m.evletor.be/api/getlinesnew.php?lang=" + getLanguage(false) + "&format=json", getLanguage(false));
			List<ContentValues> value = parser.parse();
			
			// A null or empty list counts as failure and nothing is inserted.
			if (value != null && value.size() > 0){
				getContentResolver().bulkInsert(STIBProvider.URI_LINES, value.toArray(new ContentValues[0]));
				Log.v(getClass().getName(), "Inserting on " + STIBProvider.URI_LINES);
				i.putExtra(EXTRA_SUCCESS, true);
			}else{
				i.putExtra(EXTRA_SUCCESS, false);
			}
			
		}catch (STIBException e){
			i.putExtra(EXTRA_SUCCESS, false);
		}
		
	    sendBroadcast(i);
		
	}

	public void incrementRequestCounter() {
		requestCounter.incrementAndGet();
		// Each change to the counter is broadcast with the new value.
		sendBroadcastMessage();
	}

	public void decrementRequestCounter() {
		requestCounter.decrementAndGet();
		// Clamps after decrementing: a decrement at 0 gives -1, which is set back to 0, so extra
		// decrements never leave a negative count.
		if (requestCounter.get() < 0) {
			requestCounter.set(0);
		}
		sendBroadcastMessage();
	}

	public void resetCounter() {
		requestCounter.set(0);
		sendBroadcastMessage();
	}

	public void sendBroadcastMessage() {
		// This broadcast uses literal action and extra names rather than the constants above.
		Intent i = new Intent("be.evletor.action.requestcounterchanged");
		i.putExtra("be.evletor.extra.requestcounter", requestCounter.get());
		sendBroadcast(i);
	}

	/**
	 * With englishIncluded, "fr" and "nl" are kept and any other language becomes "en". Without
	 * it, "nl" is kept and everything else becomes "fr". For example, "de" gives "en" in the first
	 * case and "fr" in the second.
	 */
	protected String getLanguage(boolean englishIncluded) {

		String language = getResources().getConfiguration().locale.getLanguage();

		if (englishIncluded) {
			if (!language.equals("fr") && !language.equals("nl"))
				language = "en";
		} else {
			language = !language.equals("nl") ? "fr" : "nl";
		}

		return language;
	}

	private void fetchMessage(boolean notify) {
		
		Intent i = new Intent(ACTION_FETCHMESSAGE_COMPLETED);
		
		Log.v(getClass().getName(), "Last dismissed id: " + STIBApplication.getInstance().getLastHomeMessageDismissedId());
		try{
			// getLanguage(true) is used here, so this endpoint can also receive "en".
			GeneralMessageParser parser = new GeneralMessageParser("http://m.evletor.be/api/getmessage.php?lang=" + getLanguage(true));
			
			GeneralMessage gm = parser.parse();

			// Replaces the home message held by the application singleton with this id, title and
			// content.
			STIBApplication.getInstance().setHomeMessage(gm.getId(), gm.getTitle(), gm.getContent());
			
			Log.v(getClass().getName(), "Message id: " + gm.getId());
			Log.v(getClass().getName(), "Notify: " + notify);

			i.putExtra(EXTRA_SUCCESS, true);
			
		}catch (Exception e){
			
			e.printStackTrace();
			i.putExtra(EXTRA_SUCCESS, false);
			
		}
		
		sendBroadcast(i);
	}

}
