/*
 * Bridges Android Beam to one registered activity that must implement IBeamableActivity.
 * registerActivity stores the activity and sets this object as its NDEF push callback, so it must
 * come first; otherwise mActivity is null when the callbacks run. When a beam is sent,
 * createNdefMessage builds a MIME record from the activity's text and type, followed by an
 * application record. On the receiving side, checkAndHandleIntent passes the text of the first
 * record back to the activity.
 */
package be.evletor.beam;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Build;
import android.os.Parcelable;

import java.nio.charset.Charset;

public class Beamer implements NfcAdapter.CreateNdefMessageCallback, IBeamer {
	private Activity mActivity = null;

	@Override
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public NdefMessage createNdefMessage(NfcEvent event) {
		String message = ((IBeamableActivity) mActivity).getMessage();
		String mimetype = ((IBeamableActivity) mActivity).getMimeType();
		// The MIME record goes first because processIntent reads record 0; the application record
		// follows it. getBytes uses the platform default charset, as does the String decoding on
		// receipt.
		NdefMessage msg = new NdefMessage(new NdefRecord[] {
				createMimeRecord(mimetype, message.getBytes()),
				NdefRecord.createApplicationRecord("be.evletor") });
		return msg;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public NdefRecord createMimeRecord(String mimeType, byte[] payload) {
		// The MIME type is encoded as US-ASCII; the record id is left empty.
		byte[] mimeBytes = mimeType.getBytes(Charset.forName("US-ASCII"));
		NdefRecord mimeRecord = new NdefRecord(NdefRecord.TNF_MIME_MEDIA,
				mimeBytes, new byte[0], payload);
		return mimeRecord;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	void processIntent(Intent intent) {
		// Only the first NDEF message and its first record are read; a beam sends one message.
		Parcelable[] rawMsgs = intent
				.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		// only one message sent during the beam
		NdefMessage msg = (NdefMessage) rawMsgs[0];
		// record0 contains the MIME type, record 1 is the AAR, if present
		String message = new String(msg.getRecords()[0].getPayload());
		((IBeamableActivity) mActivity).handleReceivedBeamMessage(message);
	}

	/* (non-Javadoc)
	 * @see be.evletor.beam.IBeamer#registerActivity(android.app.Activity)
	 */
	@Override
	public boolean registerActivity(Activity activity) {
		// Rejected up front because every callback casts mActivity to IBeamableActivity.
		if (!(activity instanceof IBeamableActivity)) {
			throw new RuntimeException(
					"Registered activity must implement IBeamMessage and IBeamReceptionHandler interfaces.");
		}
		boolean registered=false;
		this.mActivity = activity;
		NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
		// A null adapter means the device has no NFC, so false is returned and no callback is set.
		if (nfcAdapter != null) {
			nfcAdapter.setNdefPushMessageCallback(this, activity);
			registered=true;
		} 
		return registered;
	}

	/* (non-Javadoc)
	 * @see be.evletor.beam.IBeamer#checkAndHandleIntent(android.content.Intent)
	 */
	@Override
	public void checkAndHandleIntent(Intent intent) {
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
			processIntent(intent);
		}
	}
}
