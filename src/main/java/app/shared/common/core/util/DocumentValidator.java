/*
 * Both checks share isValid. It strips separators, requires exactly the right number of digits,
 * rejects repeated digits, then recomputes the two check digits. The CPF uses weights up to 11 and
 * the CNPJ cycles its weights from 2 to 9.
 */
package app.shared.common.core.util;

/**
 * Check-digit rules of the Brazilian CPF and CNPJ; dots, dashes and slashes are allowed.
 */
public class DocumentValidator {

	public static boolean isValidCpf(String cpf) {
		return isValid(cpf, 11, 11);
	}

	public static boolean isValidCnpj(String cnpj) {
		return isValid(cnpj, 14, 9);
	}

	// Each of the two last digits is 11 minus the weighted sum mod 11 (0 for 10 and 11). Weights
	// run from 2 at the right, back to 2 after maxWeight.
	private static boolean isValid(String text, int length, int maxWeight) {
		String digits = text.replaceAll("[.\\-/]", "");
		// Repeated digits such as "111.111.111-11" pass the check-digit arithmetic, so they are
		// rejected here first.
		if (!digits.matches("\\d{" + length + "}") || digits.matches("(\\d)\\1*")) {
			return false;
		}
		for (int position = length - 2; position < length; position++) {
			int sum = 0;
			for (int i = position - 1, weight = 2; i >= 0; i--, weight = weight == maxWeight ? 2 : weight + 1) {
				sum += (digits.charAt(i) - '0') * weight;
			}
			// For example, a weighted sum of 162 gives 162 % 11 = 8 and a digit of 3, while a sum
			// of 165 gives 11 and so a digit of 0.
			int digit = 11 - sum % 11;
			if (digits.charAt(position) - '0' != (digit >= 10 ? 0 : digit)) {
				return false;
			}
		}
		return true;
	}
}
