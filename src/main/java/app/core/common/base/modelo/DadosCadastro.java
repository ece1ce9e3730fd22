/*
 * Wraps the registration JSON and reads each field with optString. It is built either from a
 * server answer or from the JSON text kept under "dados" in the CADASTRO preferences. salvar()
 * writes that text back, so what is stored is exactly the JSON received. getSexo() maps the
 * server's gender code to a string resource id.
 */
package app.core.common.base.modelo;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.common.base.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's registration, as the server sends it, kept on the device. A missing value is "".
 */
public class DadosCadastro {

	private static final String PREFERENCIAS = "CADASTRO";

	private final JSONObject dados;

	public DadosCadastro(Context context) {
		JSONObject lidos;
		try {
			// On a first run nothing is stored, so "{}" gives an empty registration whose getters
			// all return "".
			lidos = new JSONObject(preferencias(context).getString("dados", "{}"));
		} catch (JSONException e) {
			// Stored text that is not valid JSON is dropped instead of failing the screen; every
			// getter then returns "".
			lidos = new JSONObject();
		}
		dados = lidos;
	}

	public DadosCadastro(JSONObject dados) {
		this.dados = dados;
	}

	private static SharedPreferences preferencias(Context context) {
		return context.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE);
	}

	public void salvar(Context context) {
		// apply() writes to disk in the background, but a DadosCadastro(context) built right after
		// in the same process already reads the new text.
		preferencias(context).edit().putString("dados", dados.toString()).apply();
	}

	public String getNome() {
		return dados.optString("nome");
	}

	public String getDocumento() {
		return dados.optString("documento");
	}

	public String getOutroDocumento() {
		return dados.optString("outroDocumento");
	}

	/**
	 * The string id of the gender ("M", "F" or "N" on the server), or 0 when none is given.
	 */
	public int getSexo() {
		// optString never returns null, so the switch cannot throw; any other code, such as "X" or
		// "", gives 0.
		switch (dados.optString("sexo")) {
			case "M":
				return R.string.cadastro_masculino;
			case "F":
				return R.string.cadastro_feminino;
			case "N":
				return R.string.cadastro_prefiro_nao_informar;
			default:
				return 0;
		}
	}

	/**
	 * dd/MM/yyyy
	 */
	public String getDataNascimento() {
		return dados.optString("dataNascimento");
	}

	public String getEmail() {
		return dados.optString("email");
	}

	public String getDdd() {
		return dados.optString("ddd");
	}

	public String getTelefone() {
		return dados.optString("telefone");
	}

	public String getCep() {
		return dados.optString("cep");
	}

	public String getEstado() {
		return dados.optString("estado");
	}

	public String getCidade() {
		return dados.optString("cidade");
	}

	public String getBairro() {
		return dados.optString("bairro");
	}

	public String getTipoLogradouro() {
		return dados.optString("tipoLogradouro");
	}

	public String getLogradouro() {
		return dados.optString("logradouro");
	}

	public String getNumero() {
		return dados.optString("numero");
	}

	public String getComplemento() {
		return dados.optString("complemento");
	}
}
