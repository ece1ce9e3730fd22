/*
 * Tests the early-registration flow hosted by CadastroAntecipadoActivity against MallServer. It
 * covers direct enrolment of a logged-in user, a logged-out user sent first to
 * CadastrarContaActivity, the account form's checks, server refusals, and cancelling on destroy. A
 * test saves a Session, builds the host with the "antecipado" extra, and waits for the
 * integrator's carregando dialog to close. It then checks MallServer's enrolled set and accounts
 * map and the stored registration data. The request body is read by calling the private mapaParams
 * through reflection.
 */
package br.com.ralratro.mobitsplaza.antecipado;

import static br.com.ralratro.mobitsplaza.antecipado.IntegradorCadastroAntecipado.ANTECIPADO_FIDELIDADE;
import static br.com.ralratro.mobitsplaza.antecipado.IntegradorCadastroAntecipado.ANTECIPADO_PROMOCAO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.core.common.base.modelo.DadosCadastro;
import app.shared.common.core.R;
import app.shared.common.core.ServerTestBase;
import app.shared.common.core.model.Session;
import app.shared.common.core.util.AppUtil;

import br.com.ralratro.mobitsplaza.CadastrarContaActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CadastroAntecipadoActivityTest extends ServerTestBase {

	private static final String CPF = "529.982.247-25";

	/**
	 * Account fields as MallServer.createAccount takes them; sexo and numero vary so that gender
	 * and address mapping can be checked.
	 */
	private static JSONObject conta(String sexo, String numero) throws JSONException {
		return new JSONObject().put("nome", "Ana").put("documento", CPF).put("email", "a@b.com")
				.put("dataNascimento", "07/03/1990").put("sexo", sexo).put("ddd", "11").put("telefone", "912345678")
				.put("cep", "01310000").put("cidade", "São Paulo").put("bairro", "Centro")
				.put("tipoLogradouro", "Rua").put("logradouro", "das Flores").put("numero", numero);
	}

	private ActivityController<CadastroAntecipadoActivity> host(int antecipado) {
		Intent intent = new Intent(context, CadastroAntecipadoActivity.class).putExtra("antecipado", antecipado);
		return Robolectric.buildActivity(CadastroAntecipadoActivity.class, intent).setup();
	}

	@Test
	public void loggedInUserIsRegisteredInTheProgramme() throws Exception {
		// Row columns: antecipado, sexo, numero, programme word, appId string, gender, address. F
		// gives 2, M gives 1, any other letter an empty gender; an empty numero leaves addresses
		// empty, and 99 falls back to the promotion programme.
		Object[][] cases = {
				{ANTECIPADO_PROMOCAO, "F", "123", "promo", R.string.antecipado_app_id, 2, "Rua das Flores"},
				{ANTECIPADO_FIDELIDADE, "M", "", "fidelidade", R.string.antecipado_fidelidade_app_id, 1, null},
				{99, "N", "123", "promo", R.string.antecipado_app_id, "", "Rua das Flores"}};
		for (Object[] c : cases) {
			JSONObject account = server.createAccount(conta((String) c[1], (String) c[2]));
			// Saving the created account as the session logs the user in, so enrolment goes ahead
			// without the account screen.
			new Session(account).save(context);
			IntegradorCadastroAntecipado integrador = host((Integer) c[0]).get().integrador;
			ProgressDialog loading = integrador.carregando;
			// The progress dialog closing marks the end of the enrolment call.
			waitFor(() -> !loading.isShowing());
			// Entries are the programme word, a space, and the userId.
			assertTrue(server.enrolled.contains(c[3] + " " + account.getString("userId")));

			Method mapaParams = IntegradorCadastroAntecipado.class.getDeclaredMethod("mapaParams");
			mapaParams.setAccessible(true);
			Map params = (Map) mapaParams.invoke(integrador);
			assertEquals(context.getString((Integer) c[4]), params.get("appId"));
			Map user = (Map) params.get("user");
			assertEquals(c[5], user.get("gender"));
			// dataNascimento 07/03/1990 is split into the integers 7, 3 and 1990.
			assertEquals(Arrays.asList(7, 3, 1990), Arrays.asList(user.get("day"), user.get("month"), user.get("year")));
			// DDD and phone are joined into one number.
			assertEquals("11912345678", ((Map) ((List) user.get("phones")).get(0)).get("phoneNumber"));
			List addresses = (List) user.get("addresses");
			assertEquals(c[6], addresses.isEmpty() ? null : ((Map) addresses.get(0)).get("address"));
		}
	}

	/**
	 * Types the six values into the matching ids by index, picks feminino, and submits; the two
	 * arrays must stay aligned.
	 */
	private CadastrarContaActivity fill(Intent intent, String name, String cpf, String birthDate) {
		CadastrarContaActivity screen = Robolectric.buildActivity(CadastrarContaActivity.class, intent).setup().get();
		String[] values = {name, cpf, "a@b.com", birthDate, "11", "912345678"};
		int[] ids = {R.id.nome, R.id.cpf, R.id.email, R.id.data_nascimento, R.id.ddd, R.id.telefone};
		for (int i = 0; i < ids.length; i++) {
			((EditText) screen.findViewById(ids[i])).setText(values[i]);
		}
		((RadioGroup) screen.findViewById(R.id.sexo)).check(R.id.feminino);
		screen.cadastrar(null);
		return screen;
	}

	@Test
	public void loggedOutUserCreatesTheAccountFirst() throws Exception {
		// With no session, the host first opens the account screen for a result.
		Session.clear(context);
		CadastroAntecipadoActivity loyalty = host(ANTECIPADO_FIDELIDADE).get();
		IntentForResult accountScreen = shadowOf(loyalty).getNextStartedActivityForResult();
		assertEquals(CadastrarContaActivity.class.getName(), accountScreen.intent.getComponent().getClassName());
		assertEquals(102, accountScreen.intent.getIntExtra("index_tela", 0));
		assertEquals(4000, accountScreen.requestCode);
		// Cancelling the account screen leaves conexao null, so no enrolment call is made.
		shadowOf(loyalty).receiveResult(accountScreen.intent, Activity.RESULT_CANCELED, null);
		assertNull(loyalty.integrador.conexao);

		CadastroAntecipadoActivity promotion = host(ANTECIPADO_PROMOCAO).get();
		accountScreen = shadowOf(promotion).getNextStartedActivityForResult();
		assertEquals(103, accountScreen.intent.getIntExtra("index_tela", 0));
		CadastrarContaActivity screen = fill(accountScreen.intent, "Ana", CPF, "07/03/1990");
		waitFor(screen::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// The new account under id 1000 stores origem 103, the index_tela it was opened with.
		assertEquals(103, server.accounts.get("1000").getInt("origem"));
		assertEquals("Ana", new DadosCadastro(context).getNome());
		// The account screen's RESULT_OK is handed to the host by hand, and the host then enrolls
		// the new user.
		shadowOf(promotion).receiveResult(accountScreen.intent, Activity.RESULT_OK, null);
		waitFor(() -> server.enrolled.contains("promo 1000"));
	}

	@Test
	public void accountScreenChecksTheForm() throws Exception {
		Intent intent = new Intent(context, CadastrarContaActivity.class);
		// Each row breaks one field (an empty name, a wrong CPF check digit, 31 February), and the
		// error text lands on that field.
		Object[][] cases = {
				{"", CPF, "07/03/1990", R.id.nome, R.string.cadastro_campo_vazio},
				{"Ana", "529.982.247-26", "07/03/1990", R.id.cpf, R.string.cadastro_cpf_invalido},
				{"Ana", CPF, "31/02/1990", R.id.data_nascimento, R.string.cadastro_data_invalida}};
		for (Object[] c : cases) {
			CadastrarContaActivity screen = fill(intent, (String) c[0], (String) c[1], (String) c[2]);
			CharSequence error = ((EditText) screen.findViewById((Integer) c[3])).getError();
			assertEquals(context.getString((Integer) c[4]), String.valueOf(error));
		}
		// The pause gives any request time to reach the server before the empty accounts map is
		// checked.
		Thread.sleep(300);
		assertTrue(server.accounts.isEmpty());
	}

	@Test
	public void refusalShowsTheServerMessage() throws Exception {
		// User 42 has a session but no registration (422); an unknown session gets 401.
		String[][] cases = {{session.getToken(), "Cadastro não encontrado", "true"}, {"desconhecido", "Sessão expirada", "false"}};
		// The third column says whether the session survives OK: the 422 refusal keeps it, and the
		// 401 clears it.
		for (String[] c : cases) {
			new Session(new JSONObject().put("token", c[0])).save(context);
			CadastroAntecipadoActivity activity = host(ANTECIPADO_PROMOCAO).get();
			ProgressDialog loading = activity.integrador.carregando;
			waitFor(() -> !loading.isShowing());
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(c[1], ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
			// OK on the refusal message, then idling, runs its handler before the session is
			// checked.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(Boolean.parseBoolean(c[2]), AppUtil.hasSession(activity));
		}
	}

	@Test
	public void closingTheHostCancelsTheCall() throws Exception {
		new Session(server.createAccount(conta("F", "123"))).save(context);
		ActivityController<CadastroAntecipadoActivity> controller;
		// Locks server.enrolled, which MallServer's enrolment also takes before it can answer.
		synchronized (server.enrolled) {
			// The server answers only once the host is gone.
			controller = host(ANTECIPADO_PROMOCAO);
			assertTrue(controller.get().integrador.carregando.isShowing());
			controller.destroy();
		}
		IntegradorCadastroAntecipado integrador = controller.get().integrador;
		// Destroying the host closed the progress dialog.
		assertFalse(integrador.carregando.isShowing());
		// The call still completes in the background; result becomes non-null when the answer
		// arrives.
		waitFor(() -> integrador.conexao.result != null);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		// After the wait and idle, no registration name was stored, so the late answer was not
		// applied.
		assertEquals("", new DadosCadastro(context).getNome());
	}
}
