/*
 * Maps integer dialog ids to DialogFragment instances; the one id handled builds a fragment whose
 * AlertDialog shows an error title, a no-position message and a Close button that dismisses it.
 */
package be.evletor.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import be.evletor.R;

public class AlertDialogFactory
{
	public static final int DIALOG_NO_STOP_POSITION_AVAILABLE 				= 0;
	
	public static final DialogFragment buildDialog(int id, Bundle args)
	{
		switch(id)
		{
			case DIALOG_NO_STOP_POSITION_AVAILABLE :
				return buildNoStopPositionAvailableDialog();
		}
		
		// Any id other than DIALOG_NO_STOP_POSITION_AVAILABLE yields null, so callers must check
		// before showing the result.
		return null;
	}
	
	private static DialogFragment buildNoStopPositionAvailableDialog()
	{
		return new NoPositionAvailableFragment();
	}
	
	/**
	 * Public and static so the fragment framework can recreate it through its no-argument
	 * constructor, for example after a configuration change.
	 */
	public static class NoPositionAvailableFragment extends DialogFragment
	{
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        builder.setTitle(getString(R.string.error))
	        	.setMessage(getString(R.string.nopositionavailable))
                .setNeutralButton("Close", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    	dialog.dismiss();
                    }
                });
	        
	        return builder.create();
		}
	}
}
