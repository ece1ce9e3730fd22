package app.core.common.base;

/**
 * Ids of the colour resources that the early registration names.
 */
public final class Colors {

	public static final int cor_accent_prizor = R.color.cor_accent_prizor;
	public static final int branco = R.color.branco;
}
