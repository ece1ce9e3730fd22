/*
 * Runs an antecipado registration request to the server in two variants. Each subclass supplies
 * the app id, secret, request path and account-screen index. A caller takes an instance from the
 * static factory and calls iniciar. With a session, iniciar shows a progress dialog and opens a
 * Conexao to the subclass path; without one, it launches the account screen and the same request
 * starts from onActivityResult. The class is its own ConexaoListener, so both callbacks dismiss
 * the shared dialog. onDestroy dismisses it and cancels any open connection.
 */
package br.com.ralratro.mobitsplaza.antecipado;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import br.com.ralratro.mobitsplaza.CadastrarContaActivity;

import app.core.common.base.R;
import app.core.common.base.conexao.Conexao;
import app.core.common.base.conexao.ConexaoListener;
import app.core.common.base.conexao.Resposta;
import app.core.common.base.modelo.DadosCadastro;
import app.shared.common.core.ActivityProvider;
import app.shared.common.core.BaseActivity;
import app.shared.common.core.util.AppUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class IntegradorCadastroAntecipado implements ConexaoListener {
	public static final String TAG = "IntegradorCadastroAntec";

	/**
	 * These are the values the factory accepts; ANTECIPADO_PROMOCAO is also the fallback.
	 */
	public static final int ANTECIPADO_PROMOCAO = 1;
	public static final int ANTECIPADO_FIDELIDADE = 2;

	/**
	 * 2 gives the Fidelidade variant; 1 and every other int, for example 0 or 7, give the Promocao
	 * variant.
	 */
	public static IntegradorCadastroAntecipado getIntegradorCadastroAntecipado(BaseActivity baseActivity,
	                                                                           int antecipadoDefault) {
		switch (antecipadoDefault) {
			case ANTECIPADO_FIDELIDADE:
				return new IntegradorCadastroAntecipadoFidelidade(baseActivity);
			case ANTECIPADO_PROMOCAO:
			default:
				return new IntegradorCadastroAntecipadoPromocao(baseActivity);
		}
	}

	public final BaseActivity activity;
	/**
	 * Null until the first exibirCarregando; each later call replaces it with a new dialog.
	 */
	public ProgressDialog carregando;
	/**
	 * Null until iniciarAntecipado runs; kept so onDestroy can cancel it.
	 */
	public Conexao conexao;

	public IntegradorCadastroAntecipado(BaseActivity activity) {
		this.activity = activity;
	}

	/**
	 * Screen index sent as the index_tela extra when the account screen has to open first.
	 */
	public abstract int escolherFonte();

	public abstract String getAppId();

	public abstract String getAppSecret();

	public abstract String getUrl();

	/**
	 * The null check lets onDestroy and the callbacks call this even when no dialog was ever
	 * shown.
	 */
	private void esconderCarregando() {
		if (carregando != null) {
			carregando.dismiss();
		}
	}

	private void exibirCarregando() {
		// Indeterminate dialog with no title; it stays up until a callback or onDestroy dismisses
		// it.
		carregando = ProgressDialog.show(activity, null, activity.getString(R.string.carregando), true);
		carregando.show();
	}

	private void iniciarAntecipado() {
		exibirCarregando();
		// This instance is the listener, so the outcome arrives in conexaoRetornouComSucesso or
		// conexaoRetornouComErro. The token comes from the stored session, the path from the
		// subclass.
		conexao = new Conexao(this, AppUtil.getToken(activity), getUrl(), System.currentTimeMillis());
		conexao.conectar();
	}

	/**
	 * Sends at most one address, and only when city, neighbourhood, street type, street, number
	 * and postal code are all non-empty. Otherwise the list is empty. State and complement are not
	 * checked and are passed as they are.
	 */
	private List<Map<String, Object>> listaAddresses(DadosCadastro dados) {
		List<Map<String, Object>> addressItemList = new ArrayList<>();

		if (!dados.getCidade().isEmpty() && !dados.getBairro().isEmpty() &&
				!dados.getTipoLogradouro().isEmpty() && !dados.getLogradouro().isEmpty() && !dados.getNumero().isEmpty() && !dados.getCep().isEmpty()) {
			Map<String, Object> addressItem = new HashMap<>();

			addressItem.put("zipCode", dados.getCep());
			addressItem.put("country", "Brasil");
			addressItem.put("state", dados.getEstado());
			addressItem.put("city", dados.getCidade());
			addressItem.put("neighborhood", dados.getBairro());
			// Street type and name are joined with a space: Rua and Augusta become Rua Augusta.
			addressItem.put("address", dados.getTipoLogradouro() + " " + dados.getLogradouro());
			addressItem.put("number", dados.getNumero());
			addressItem.put("complement", dados.getComplemento());
			addressItem.put("isOptIn", true);

			addressItemList.add(addressItem);
		}

		return addressItemList;
	}

	/**
	 * Always holds exactly one entry, with no check that the email is non-empty.
	 */
	private List<Map<String, Object>> listaEmails(DadosCadastro dados) {
		List<Map<String, Object>> emailItemList = new ArrayList<>();

		Map<String, Object> emailItem = new HashMap<>();
		emailItem.put("email", dados.getEmail());
		emailItem.put("isOptIn", true);

		emailItemList.add(emailItem);

		return emailItemList;
	}

	private List<Map<String, Object>> listaTelefones(DadosCadastro dados) {
		List<Map<String, Object>> phoneItemList = new ArrayList<>();

		// Both area code and number must be non-empty. They are concatenated with no separator: 11
		// and 912345678 give 11912345678.
		if (!dados.getTelefone().isEmpty() && !dados.getDdd().isEmpty()) {
			Map<String, Object> phoneItem = new HashMap<>();

			phoneItem.put("phoneNumber", dados.getDdd() + dados.getTelefone());
			phoneItem.put("isOptIn", true);

			phoneItemList.add(phoneItem);
		}

		return phoneItemList;
	}

	/**
	 * Color resources are read through getString, which the ResourceType lint check would flag.
	 * The map holds the app credentials plus the nested user and sac maps.
	 */
	@SuppressLint("ResourceType")
	private Map<String, Object> mapaParams() {
		Map<String, Object> params = new HashMap<>();
		params.put("appId", getAppId());
		params.put("secret", getAppSecret());
		params.put("appName", activity.getString(R.string.app_name));
		params.put("appLogo", "http://maven.prizor.com/assets/logo.svg");
		params.put("appBrand", "http://maven.prizor.com/assets/brand.svg");
		params.put("accentColor", activity.getString(R.color.cor_accent_prizor));
		params.put("accentForegroundColor", activity.getString(R.color.branco));
		params.put("user", mapaUser());
		params.put("sac", mapaSac());
		return params;
	}

	private Map<String, Object> mapaSac() {
		Map<String, Object> sac = new HashMap<>();
		sac.put("title", activity.getString(R.string.prizor_sac_title));
		sac.put("content", activity.getString(R.string.prizor_sac_content));
		sac.put("email", activity.getString(R.string.prizor_sac_email));
		sac.put("phone1", activity.getString(R.string.prizor_sac_phone_1));
		sac.put("phone1caption", activity.getString(R.string.prizor_sac_phone_1_caption));
		sac.put("phone2", activity.getString(R.string.prizor_sac_phone_2));
		sac.put("phone2caption", activity.getString(R.string.prizor_sac_phone_2_caption));

		return sac;
	}

	/**
	 * Registration data is read anew from the activity, not taken from the server response.
	 */
	private Map<String, Object> mapaUser() {
		Map<String, Object> user = new HashMap<>();
		DadosCadastro dados = new DadosCadastro(activity);

		user.put("name", dados.getNome());
		user.put("documentNumber", dados.getDocumento());
		user.put("otherDocument", dados.getOutroDocumento());
		int intGender = dados.getSexo();
		// getSexo returns a string resource id. Male maps to 1, female to 2, prefer-not-to-say to
		// an empty string, and any other id to null.
		if (intGender == R.string.cadastro_masculino) {
			user.put("gender", 1);
		} else if (intGender == R.string.cadastro_feminino) {
			user.put("gender", 2);
		} else if (intGender == R.string.cadastro_prefiro_nao_informar) {
			user.put("gender", "");
		} else {
			user.put("gender", null);
		}
		// data no formato dd/MM/yyyy
		String dataDeNascimento = dados.getDataNascimento();
		// The fixed offsets require dd/MM/yyyy: 07/03/1990 gives day 7, month 3, year 1990. A
		// shorter string throws StringIndexOutOfBoundsException, and non-digits throw
		// NumberFormatException.
		user.put("day", Integer.parseInt(dataDeNascimento.substring(0, 2)));
		user.put("month", Integer.parseInt(dataDeNascimento.substring(3, 5)));
		user.put("year", Integer.parseInt(dataDeNascimento.substring(6, 10)));
		user.put("phones", listaTelefones(dados));
		user.put("emails", listaEmails(dados));
		user.put("addresses", listaAddresses(dados));
		return user;
	}

	@Override
	public void conexaoRetornouComErro(Resposta resposta) {
		esconderCarregando();
		// Only error code -401 counts as an expired session. For it, OK also logs the user out;
		// for any other error, OK just closes the dialog.
		final boolean sessaoExpirada = resposta.erro.getCode() == -401;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.actionbar_aviso);
		builder.setMessage(resposta.erro.getMessage());
		builder.setPositiveButton(R.string.ok, (dialog, which) -> {
			if (sessaoExpirada) {
				AppUtil.logout(activity);
			}
		});
		builder.create().show();
	}

	@Override
	public void conexaoRetornouComSucesso(Resposta resposta) {
		// The response payload is cast to DadosCadastro and saved through the activity; any other
		// payload type throws ClassCastException.
		esconderCarregando();
		((DadosCadastro) resposta.dados).salvar(activity);
		// monta os parâmetros da integração; o resultado não é usado
		mapaParams();
	}

	/**
	 * When AppUtil.hasSession(activity) is false, the account screen opens first with request code
	 * 4000, and the integration resumes in onActivityResult.
	 */
	public void iniciar() {
		if (AppUtil.hasSession(activity)) {
			iniciarAntecipado();
		} else {
			// The target class is resolved through ActivityProvider rather than named directly.
			Intent intent = new Intent(activity.getApplicationContext(),
					ActivityProvider.instance.resolve(CadastrarContaActivity.class).getClass());
			// Carries the subclass's index: 102 for Fidelidade, 103 for Promocao.
			intent.putExtra("index_tela", escolherFonte());
			activity.startActivityForResult(intent, 4000);
		}
	}

	/**
	 * The host activity has to forward its results here. Only request code 4000, matching iniciar,
	 * together with RESULT_OK starts the request, so a cancelled account screen starts nothing.
	 */
	public void onActivityResult(int requestCode, int resultCode) {
		if (requestCode == 4000 && resultCode == Activity.RESULT_OK) {
			iniciarAntecipado();
		}
	}

	/**
	 * Both fields may still be null, so this can run before iniciar.
	 */
	public void onDestroy() {
		esconderCarregando();
		if (conexao != null) {
			conexao.cancelar();
		}
	}
}
