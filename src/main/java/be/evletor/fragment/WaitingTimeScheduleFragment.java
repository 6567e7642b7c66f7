/*
 * Base list fragment holding the itinerary, stop number and name, line, mode and destination that
 * subclasses read directly to build their requests. Callers fill them through the setters before
 * attaching. Across instance-state saves they travel in a bundle under be.evletor.* keys, written
 * in onSaveInstanceState and read back in onActivityCreated.
 */
package be.evletor.fragment;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockListFragment;

public class WaitingTimeScheduleFragment extends SherlockListFragment {

	public String getIti() {
		return mIti;
	}

	public String getHaltNumber() {
		return mHaltNumber;
	}
	
	public String getHaltName() {
		return mHaltName;
	}

	public String getLineNumber() {
		return mLineNumber;
	}

	public String getMode() {
		return mMode;
	}

	public String getDestination() {
		return mDestination;
	}

	public void setIti(String mIti) {
		this.mIti = mIti;
	}

	public void setHaltNumber(String mHaltNumber) {
		this.mHaltNumber = mHaltNumber;
	}
	
	public void setHaltName(String mHaltName) {
		this.mHaltName = mHaltName;
	}

	public void setLineNumber(String mLineNumber) {
		this.mLineNumber = mLineNumber;
	}

	public void setMode(String mMode) {
		this.mMode = mMode;
	}

	public void setDestination(String mDestination) {
		this.mDestination = mDestination;
	}

	/**
	 * All null until a setter or a restored bundle fills them.
	 */
	protected String mIti;
	protected String mHaltNumber;
	protected String mLineNumber;
	protected String mHaltName;
	protected String mMode;
	protected String mDestination;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without a saved bundle the values set before attaching are kept; with one, every field
		// is overwritten, and a key absent from the bundle makes its field null.
		if (savedInstanceState != null) {
			mIti = savedInstanceState.getString("be.evletor.ITINERARY");
			mHaltNumber = savedInstanceState.getString("be.evletor.HALTNUMBER");
			mHaltName = savedInstanceState.getString("be.evletor.HALTNAME");
			mLineNumber = savedInstanceState.getString("be.evletor.LINENUMBER");
			mMode = savedInstanceState.getString("be.evletor.MODE");
			mDestination = savedInstanceState
					.getString("be.evletor.DESTINATION");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys are the same names WaitingTimeLauncher.createIntent uses for its extras.
		outState.putString("be.evletor.ITINERARY", mIti);
		outState.putString("be.evletor.HALTNUMBER", mHaltNumber);
		outState.putString("be.evletor.HALTNAME", mHaltName);
		outState.putString("be.evletor.LINENUMBER", mLineNumber);
		outState.putString("be.evletor.MODE", mMode);
		outState.putString("be.evletor.DESTINATION", mDestination);
	}

}
