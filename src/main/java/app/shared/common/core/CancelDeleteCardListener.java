/*
 * Adds no behaviour of its own: the button only dismisses the dialog, as in CancelPaymentListener.
 */
package app.shared.common.core;

import android.app.Activity;

/**
 * No to deleting the saved card: closes the dialog.
 */
public class CancelDeleteCardListener extends CancelPaymentListener {

	public CancelDeleteCardListener(Activity activity) {
		super(activity);
	}
}
