package br.com.ralratro.mobitsplaza.antecipado;

import app.core.common.base.R;
import app.shared.common.core.BaseActivity;

/**
 * Configures the Promocao variant, which the factory returns for ANTECIPADO_PROMOCAO and for any
 * unknown value. It supplies the promo registration path, its app id and secret resources, and
 * account-screen index 103.
 */
public class IntegradorCadastroAntecipadoPromocao extends IntegradorCadastroAntecipado {

	public IntegradorCadastroAntecipadoPromocao(BaseActivity activity) {
		super(activity);
	}

	@Override
	public int escolherFonte() {
		return 103;
	}

	@Override
	public String getAppId() {
		return activity.getString(R.string.antecipado_app_id);
	}

	@Override
	public String getAppSecret() {
		return activity.getString(R.string.antecipado_app_secret);
	}

	@Override
	public String getUrl() {
		return "/api/v1/prizor/promo/registrar.json";
	}
}
