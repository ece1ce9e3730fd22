/*
 * Hosts an IntegradorCadastroAntecipado chosen by the "antecipado" int extra, with
 * ANTECIPADO_PROMOCAO as the default. It starts the integrator in onCreate and forwards
 * onActivityResult and onDestroy to it.
 */
package br.com.ralratro.mobitsplaza.antecipado;

import android.content.Intent;
import android.os.Bundle;

import app.shared.common.core.BaseActivity;

/**
 * Starts the early registration that the int extra antecipado names, and hands the integrator the
 * results and the end of the screen, as it asks of its host.
 */
public class CadastroAntecipadoActivity extends BaseActivity {

	/**
	 * Set in onCreate and used by both forwarded callbacks afterwards.
	 */
	IntegradorCadastroAntecipado integrador;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		integrador = IntegradorCadastroAntecipado.getIntegradorCadastroAntecipado(this,
				getIntent().getIntExtra("antecipado", IntegradorCadastroAntecipado.ANTECIPADO_PROMOCAO));
		integrador.iniciar();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the request and result codes are passed on; the result Intent is dropped.
		integrador.onActivityResult(requestCode, resultCode);
	}

	@Override
	protected void onDestroy() {
		// The integrator is told before super.onDestroy runs.
		integrador.onDestroy();
		super.onDestroy();
	}
}
