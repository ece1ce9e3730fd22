/*
 * Deletes the saved card of the stored session's user and switches the payment screen from the
 * saved-card layout back to the new-card form, with the save-card checkbox shown again.
 */
package app.shared.common.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import app.shared.common.core.model.Session;
import app.shared.common.core.util.CardUtil;

/**
 * Yes to deleting the saved card: deletes the user's card and brings back the new-card form.
 */
public class ConfirmDeleteCardListener implements DialogInterface.OnClickListener {

	private final Activity activity;

	public ConfirmDeleteCardListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The user id is read from the stored session at click time, so the card deleted is that
		// of whoever is logged in then.
		CardUtil.deleteCard(activity, new Session(activity).getUserId());
		activity.findViewById(R.id.pagamento_layout_cartao_salvo).setVisibility(View.GONE);
		activity.findViewById(R.id.pagamento_layout_sem_cartao).setVisibility(View.VISIBLE);
		activity.findViewById(R.id.pagamento_guardar_cartao_check).setVisibility(View.VISIBLE);
	}
}
