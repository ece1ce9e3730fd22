/*
 * Reads the card token saved for the stored session's user and hands it, with false, to the
 * activity's sendPayment.
 */
package app.shared.common.core;

import android.content.DialogInterface;

import app.shared.common.core.model.Session;
import app.shared.common.core.util.CardUtil;

import br.com.ralratro.mobitsplaza.PagarTicketNEPOSActivity;

/**
 * Yes to paying with the saved card: pays with its stored token.
 */
public class ConfirmPaymentListener implements DialogInterface.OnClickListener {

	private final PagarTicketNEPOSActivity activity;

	public ConfirmPaymentListener(PagarTicketNEPOSActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The token is "" when this user has no saved card.
		activity.sendPayment(false, CardUtil.getSavedCardToken(activity, new Session(activity).getUserId()));
	}
}
