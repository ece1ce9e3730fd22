/*
 * The caller sets the public fields before execute(). request() copies them into the JSON body
 * sent to the pagar path, and answer() turns the reply into a NeposReceipt.
 */
package app.shared.common.core.task;

import app.shared.common.core.model.NeposReceipt;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pays a parking ticket with a new card (purchase true, cardData the encrypted card) or a saved one
 * (purchase false, cardData its token); the result is a NeposReceipt.
 */
public class PaymentTask extends ConnectionTask {

	public String cardData, transactionCode, document, validationCode, ticketNumber, token, userId, parkingCode, requestId;
	public boolean purchase;
	/**
	 * In cents: a ticket amount of "1.234,56" is sent as 123456.
	 */
	public int amountCents;

	public PaymentTask(ConnectionListener listener) {
		super(listener);
	}

	@Override
	protected String path() {
		return "/api/v1/estacionamento/pagar.json";
	}

	@Override
	protected JSONObject request() throws JSONException {
		// org.json drops a key whose value is null, so string fields left unset are not sent at
		// all.
		return new JSONObject().put("cardData", cardData).put("purchase", purchase).put("transactionCode", transactionCode)
				.put("document", document).put("validationCode", validationCode).put("ticketNumber", ticketNumber)
				.put("token", token).put("userId", userId).put("amountCents", amountCents).put("parkingCode", parkingCode)
				.put("requestId", requestId);
	}

	@Override
	protected Object answer(JSONObject json) {
		return new NeposReceipt(json);
	}
}
