/*
 * Dismisses the dialog it is attached to and nothing else, so the screen behind it stays as it
 * was.
 */
package app.shared.common.core;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * No to a confirmation: closes the dialog.
 */
public class CancelPaymentListener implements DialogInterface.OnClickListener {

	public CancelPaymentListener(Activity activity) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
