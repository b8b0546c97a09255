/*
 * Builds an indeterminate progress dialog that the user can't cancel, so whoever shows it must
 * also dismiss it.
 */
package com.dorretro.sdk;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shown while a post runs.
 */
public class SWProgressDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.setMessage("Please wait...");
		setCancelable(false);
		return dialog;
	}
}
