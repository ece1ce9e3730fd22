/*
 * Carries a ticket from the query answer to the payment screens as a Parcelable. The JSON
 * constructor reads eight fields with optString, so a missing field is "". The Parcel constructor
 * and writeToParcel move all nine strings in one fixed order.
 */
package app.shared.common.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A parking ticket as the payment server reports it. The amount is pt-BR text ("1.234,56"),
 * cardBrands the comma-separated codes of the accepted brands, and cardToken the user's saved card
 * (filled on the device, "" when none).
 */
public class NeposTicket implements Parcelable {

	public String number, entryDate, entryTime, amount, cardBrands, cardToken, transactionCode, validationCode, parkingCode;

	public NeposTicket(JSONObject json) {
		number = json.optString("number");
		entryDate = json.optString("entryDate");
		entryTime = json.optString("entryTime");
		amount = json.optString("amount");
		cardBrands = json.optString("cardBrands");
		// Not part of the server answer: it starts as "" and is set on the device, but unlike the
		// JSON it still travels through the Parcel.
		cardToken = "";
		transactionCode = json.optString("transactionCode");
		validationCode = json.optString("validationCode");
		parkingCode = json.optString("parkingCode");
	}

	/**
	 * Reads in the same order as writeToParcel below; since every field is a string, swapping two
	 * lines would silently exchange values, such as amount and cardBrands.
	 */
	protected NeposTicket(Parcel in) {
		number = in.readString();
		entryDate = in.readString();
		entryTime = in.readString();
		amount = in.readString();
		cardBrands = in.readString();
		cardToken = in.readString();
		transactionCode = in.readString();
		validationCode = in.readString();
		parkingCode = in.readString();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(number);
		out.writeString(entryDate);
		out.writeString(entryTime);
		out.writeString(amount);
		out.writeString(cardBrands);
		out.writeString(cardToken);
		out.writeString(transactionCode);
		out.writeString(validationCode);
		out.writeString(parkingCode);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Android calls createFromParcel when a ticket is taken back out of an Intent or Bundle;
	 * newArray serves arrays of tickets.
	 */
	public static final Creator<NeposTicket> CREATOR = new Creator<NeposTicket>() {
		@Override
		public NeposTicket createFromParcel(Parcel in) {
			return new NeposTicket(in);
		}

		@Override
		public NeposTicket[] newArray(int size) {
			return new NeposTicket[size];
		}
	};
}
