/*
 * Finishes the payment screen when the user acknowledges the expiry, so no payment is sent with
 * stale ticket data.
 */
package app.shared.common.core;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * OK to the payment window's expiry: closes the payment screen, whose ticket data is stale.
 */
public class PaymentExpiredListener implements DialogInterface.OnClickListener {

	private final Activity activity;

	public PaymentExpiredListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
