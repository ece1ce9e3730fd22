/*
 * Holds the five fields of a payment answer as strings, read with optString so a missing field is
 * "". It travels between screens as a Parcelable: the Parcel constructor reads the fields in the
 * exact order writeToParcel writes them, and CREATOR is what Android uses to rebuild a receipt
 * from an Intent or Bundle.
 */
package app.shared.common.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * The receipt of a paid parking ticket; cardToken identifies the card on the server for later
 * payments.
 */
public class NeposReceipt implements Parcelable {

	public String ticketNumber, amount, paymentDate, authorizationCode, cardToken;

	public NeposReceipt(JSONObject json) {
		ticketNumber = json.optString("ticketNumber");
		amount = json.optString("amount");
		paymentDate = json.optString("paymentDate");
		authorizationCode = json.optString("authorizationCode");
		cardToken = json.optString("cardToken");
	}

	/**
	 * The reading order mirrors writeToParcel; a new field has to go at the same place in both, or
	 * the strings shift into the wrong fields.
	 */
	protected NeposReceipt(Parcel in) {
		ticketNumber = in.readString();
		amount = in.readString();
		paymentDate = in.readString();
		authorizationCode = in.readString();
		cardToken = in.readString();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(ticketNumber);
		out.writeString(amount);
		out.writeString(paymentDate);
		out.writeString(authorizationCode);
		out.writeString(cardToken);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<NeposReceipt> CREATOR = new Creator<NeposReceipt>() {
		@Override
		public NeposReceipt createFromParcel(Parcel in) {
			return new NeposReceipt(in);
		}

		@Override
		public NeposReceipt[] newArray(int size) {
			return new NeposReceipt[size];
		}
	};
}
