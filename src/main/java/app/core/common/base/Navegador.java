package app.core.common.base;

import android.app.Activity;

import app.shared.common.core.ActivityProvider;

/**
 * Gives the screens to open, as ActivityProvider does.
 */
public class Navegador {

	public static final Navegador instancia = new Navegador();

	public <T extends Activity> T obterRota(Class<T> classe) {
		return ActivityProvider.instance.resolve(classe);
	}
}
