/*
 * cadastrar() is the button handler. It reads six text fields in order and stops at the first
 * problem, setting an error on that field. It then checks the CPF and birth date, adds gender and
 * origin, and posts the map through an anonymous ConnectionTask whose result is the raw JSON. The
 * callbacks either store Session and DadosCadastro from that JSON or show the server's message in
 * a dialog.
 */
package br.com.ralratro.mobitsplaza;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import app.core.common.base.modelo.DadosCadastro;
import app.shared.common.core.BaseActivity;
import app.shared.common.core.R;
import app.shared.common.core.model.Session;
import app.shared.common.core.task.ConnectionListener;
import app.shared.common.core.task.ConnectionTask;
import app.shared.common.core.util.DocumentValidator;

import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Creates the user's account, with the screen that asked for it (extra index_tela) as its source;
 * on success the session and the registration are stored and the screen answers RESULT_OK.
 */
public class CadastrarContaActivity extends BaseActivity implements ConnectionListener {

	/**
	 * CAMPOS and CHAVES are matched by index: the text of CAMPOS[i] is sent under CHAVES[i], so
	 * both arrays must change together.
	 */
	private static final int[] CAMPOS = {R.id.nome, R.id.cpf, R.id.email, R.id.data_nascimento, R.id.ddd, R.id.telefone};
	private static final String[] CHAVES = {"nome", "documento", "email", "dataNascimento", "ddd", "telefone"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cadastrar_conta);
	}

	public void cadastrar(View view) {
		Map<String, Object> dados = new HashMap<>();
		for (int i = 0; i < CAMPOS.length; i++) {
			EditText campo = findViewById(CAMPOS[i]);
			String valor = campo.getText().toString().trim();
			// Only the first empty field gets an error and nothing is sent; for example, an empty
			// email leaves ddd and telefone unchecked.
			if (valor.isEmpty()) {
				campo.setError(getString(R.string.cadastro_campo_vazio));
				return;
			}
			dados.put(CHAVES[i], valor);
		}
		// The CPF is sent as typed, separators included; the validator strips them only for the
		// check.
		if (!DocumentValidator.isValidCpf((String) dados.get("documento"))) {
			((EditText) findViewById(R.id.cpf)).setError(getString(R.string.cadastro_cpf_invalido));
			return;
		}
		if (!dataValida((String) dados.get("dataNascimento"))) {
			((EditText) findViewById(R.id.data_nascimento)).setError(getString(R.string.cadastro_data_invalida));
			return;
		}
		// Returns -1 when no button is checked, which falls through to "N" below.
		int sexo = ((RadioGroup) findViewById(R.id.sexo)).getCheckedRadioButtonId();
		dados.put("sexo", sexo == R.id.masculino ? "M" : sexo == R.id.feminino ? "F" : "N");
		// Is 0 when the opening screen gave no index_tela.
		dados.put("origem", getIntent().getIntExtra("index_tela", 0));
		new ConnectionTask(this) {
			@Override
			protected String path() {
				return "/api/v1/conta/cadastrar.json";
			}

			@Override
			protected JSONObject request() {
				return new JSONObject(dados);
			}

			@Override
			protected Object answer(JSONObject json) {
				// The whole answer is the result, because the success callback reads both the
				// session keys and "cadastro" from it.
				return json;
			}
		}.execute();
	}

	// dd/MM/yyyy, a real date in the past.
	private static boolean dataValida(String data) {
		SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
		formato.setLenient(false);
		try {
			// The pattern demands a two-digit day and month and nothing after the year, which
			// parse alone would not enforce. Non-lenient parsing rejects a 31 February, and
			// before() rejects any date later than now.
			return data.matches("\\d{2}/\\d{2}/\\d{4}") && formato.parse(data).before(new Date());
		} catch (ParseException e) {
			return false;
		}
	}

	@Override
	public void conexaoRetornouComSucesso(ConnectionTask tarefa) {
		JSONObject json = (JSONObject) tarefa.result;
		// The session keys are read from the top level of the answer, and the registration from
		// its "cadastro" object.
		new Session(json).save(this);
		new DadosCadastro(json.optJSONObject("cadastro")).salvar(this);
		// RESULT_OK tells the opening screen that the account exists and a session is stored.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void conexaoRetornouComErro(ConnectionTask tarefa) {
		// The message is "" when no answer came or the server sent none, which selects the generic
		// connection-error text.
		String mensagem = tarefa.error.getMessage();
		new AlertDialog.Builder(this).setTitle(R.string.aviso)
				.setMessage(mensagem.isEmpty() ? getString(R.string.cadastro_erro_conexao) : mensagem)
				.setPositiveButton(R.string.ok, null).show();
	}
}
