/*
 * Shows a parking ticket's receipt as plain text in one padded TextView, built from the
 * NeposReceipt under "recibo" and the recibo_nepos format string.
 */
package br.com.ralratro.mobitsplaza;

import android.os.Bundle;
import android.widget.TextView;

import app.shared.common.core.BaseActivity;
import app.shared.common.core.R;
import app.shared.common.core.model.NeposReceipt;

/**
 * The receipt of a parking ticket (extra recibo); pagamento true says the payment just went through.
 */
public class ReciboNEPOSActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NeposReceipt receipt = getIntent().getParcelableExtra("recibo");
		String text = getString(R.string.recibo_nepos, receipt.ticketNumber, receipt.amount, receipt.paymentDate, receipt.authorizationCode);
		// When "pagamento" is true, a payment-confirmed line and a blank line go before the
		// receipt text.
		if (getIntent().getBooleanExtra("pagamento", false)) {
			text = getString(R.string.recibo_pagamento_efetuado) + "\n\n" + text;
		}
		TextView view = new TextView(this);
		view.setPadding(48, 48, 48, 48);
		view.setText(text);
		setContentView(view);
	}
}
