/*
 * Configures the antecipado flow for the Fidelidade variant, which the factory returns for
 * ANTECIPADO_FIDELIDADE. It supplies the fidelidade registration path, its own app id and secret
 * resources, and account-screen index 102.
 */
package br.com.ralratro.mobitsplaza.antecipado;

import app.core.common.base.R;
import app.shared.common.core.BaseActivity;

public class IntegradorCadastroAntecipadoFidelidade extends IntegradorCadastroAntecipado {

	public IntegradorCadastroAntecipadoFidelidade(BaseActivity activity) {
		super(activity);
	}

	@Override
	public int escolherFonte() {
		return 102;
	}

	@Override
	public String getAppId() {
		return activity.getString(R.string.antecipado_fidelidade_app_id);
	}

	@Override
	public String getAppSecret() {
		return activity.getString(R.string.antecipado_fidelidade_app_secret);
	}

	@Override
	public String getUrl() {
		return "/api/v1/prizor/fidelidade/registrar.json";
	}
}
