/*
 * Stateless helpers for the payment form. Brand lists come from two resource arrays matched by
 * index, one of names and one of server codes. detectBrand picks a brand by number prefix,
 * encrypt() protects card data with the session key, and the saved card's token and masked number
 * are kept per user id in the CARTAO preferences.
 */
package app.shared.common.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.util.Base64;
import android.widget.EditText;
import android.widget.Spinner;

import app.shared.common.core.R;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Card brands, card data encryption and the user's saved card.
 */
public class CardUtil {

	private static final String PREFERENCES = "CARTAO";

	// Prefix rules, checked in this order (Elo and Hipercard prefixes fall inside Visa's and Diners').
	private static final String[][] BRAND_PREFIXES = {
			{"(4011|4312|4389|4514|4576|5041|5066|5067|509|6277|6362|6363|650|6516|6550).*", "ELO"},
			{"(606282|3841).*", "HIPERCARD"},
			{"3[47].*", "AMEX"},
			{"3(0[0-5]|[68]).*", "DINERS"},
			{"4.*", "VISA"},
			{"(5[1-5]|222[1-9]|22[3-9]|2[3-6]|27[01]|2720).*", "MASTERCARD"}};

	/**
	 * The names of the brands whose codes the comma-separated cardBrands holds; item 0 is the
	 * no-brand placeholder.
	 */
	public static String[] getBrandNames(Context context, String cardBrands) {
		String[] names = context.getResources().getStringArray(R.array.bandeiras_cartao);
		String[] codes = context.getResources().getStringArray(R.array.bandeiras_cartao_codigos);
		// Spaces around commas are dropped, so "A, B" and "A,B" give the same codes; the result
		// keeps the resource order, not the order in cardBrands.
		List<String> accepted = Arrays.asList(cardBrands.split("\\s*,\\s*"));
		List<String> result = new ArrayList<>();
		// The placeholder goes first, so index 0 of a spinner built from this list never names a
		// brand.
		result.add(context.getString(R.string.bandeira_selecione));
		for (int i = 0; i < codes.length; i++) {
			if (accepted.contains(codes[i])) {
				result.add(names[i]);
			}
		}
		// For example, with three resource brands of which two are accepted, the array has three
		// items: the placeholder and the two names.
		return result.toArray(new String[0]);
	}

	public static String[] getBrands(Spinner spinner) {
		String[] brands = new String[spinner.getCount()];
		for (int i = 0; i < brands.length; i++) {
			// Reads back whatever the adapter holds as text, placeholder included.
			brands[i] = String.valueOf(spinner.getItemAtPosition(i));
		}
		return brands;
	}

	/**
	 * The brand of a card number by its prefix, or INDETERMINADA.
	 */
	public static String detectBrand(String cardNumber) {
		for (String[] rule : BRAND_PREFIXES) {
			// matches() needs the whole number to match, hence the ".*" tails. The first rule
			// wins: "4389..." is ELO though it starts with 4, "3841..." is HIPERCARD though 38 is
			// a Diners prefix, and "36..." is DINERS.
			if (cardNumber.matches(rule[0])) {
				return rule[1];
			}
		}
		// Also returned for a number no rule covers, such as one starting with "6011" or "1".
		return "INDETERMINADA";
	}

	/**
	 * The payment server's code of a brand name from the list, or "" for a name not in it.
	 */
	public static String getBrandCode(Context context, String name) {
		int index = Arrays.asList(context.getResources().getStringArray(R.array.bandeiras_cartao)).indexOf(name);
		// The code sits at the same index in bandeiras_cartao_codigos as the name does in
		// bandeiras_cartao, so the two arrays must stay aligned.
		return index < 0 ? "" : context.getResources().getStringArray(R.array.bandeiras_cartao_codigos)[index];
	}

	public static boolean isSecurityCodeComplete(EditText field, String brand) {
		// AMEX needs 4 characters and any other brand, or null, needs 3: "123" is complete for
		// VISA but not for AMEX. Longer input also passes.
		return field.length() >= ("AMEX".equalsIgnoreCase(brand) ? 4 : 3);
	}

	public static void setMaxLength(EditText field, int maxLength) {
		// Replaces every filter the field had, not only an earlier length limit.
		field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
	}

	/**
	 * AES/CBC with the session's key (Base64); the answer is Base64 of the random IV followed by
	 * the cipher text.
	 */
	public static String encrypt(String key, String data) {
		try {
			byte[] iv = new byte[16];
			// A fresh IV per call makes the same data encrypt differently each time; the first 16
			// bytes of the answer are that IV.
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// The decoded key must be 16, 24 or 32 bytes for AES; any other length makes init
			// throw, which is caught below.
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES"), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
			// Worked size: 20 bytes of data pad to 32 bytes of cipher text, which with the 16-byte
			// IV gives 48 bytes, or 64 Base64 characters.
			byte[] message = Arrays.copyOf(iv, iv.length + encrypted.length);
			System.arraycopy(encrypted, 0, message, iv.length, encrypted.length);
			return Base64.encodeToString(message, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			// Any cipher failure surfaces as an unchecked IllegalArgumentException, so callers
			// need no try block.
			throw new IllegalArgumentException("Chave de sessão inválida", e);
		}
	}

	/**
	 * Keeps the card's server token and its number masked to the last four digits.
	 */
	public static void saveCard(Context context, String userId, String token, String number) {
		// Keeps the last four characters whatever the length: "12345678" gives "**** **** ****
		// 5678", and a three-character "123" gives "**** **** **** 123".
		String masked = "**** **** **** " + number.substring(Math.max(0, number.length() - 4));
		// The keys carry the user id, so each user of the device has a separate saved card in the
		// same file.
		preferences(context).edit().putString("TOKEN" + userId, token).putString("NUMERO" + userId, masked).apply();
	}

	public static void deleteCard(Context context, String userId) {
		preferences(context).edit().remove("TOKEN" + userId).remove("NUMERO" + userId).apply();
	}

	public static String getSavedCardToken(Context context, String userId) {
		// Returns "" when this user has no saved card.
		return preferences(context).getString("TOKEN" + userId, "");
	}

	public static String getSavedCardNumber(Context context, String userId) {
		return preferences(context).getString("NUMERO" + userId, "");
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
