/*
 * Drives PagarTicketNEPOSActivity through Robolectric against MallServer. Each test queries a
 * ticket, opens the screen with it under "ticketNEPOS", sets the card field texts directly, and
 * calls pagar. Helpers read views, answer the latest dialog or the terms screen, and wait for a
 * Snackbar or for finishing while the looper runs and the server answers. Tickets 100200300 and
 * 100200301 have an amount due; 100200302 has none. Results are checked through views, the next
 * started activity, receipt extras, and the card number that CardUtil keeps for user 42.
 */
package br.com.ralratro.mobitsplaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.shared.common.core.R;
import app.shared.common.core.ServerTestBase;
import app.shared.common.core.model.NeposReceipt;
import app.shared.common.core.model.NeposTicket;
import app.shared.common.core.model.Session;
import app.shared.common.core.task.ConnectionTask;
import app.shared.common.core.util.CardUtil;

import com.sun.net.httpserver.HttpServer;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PagarTicketNEPOSActivityTest extends ServerTestBase {

	/**
	 * Child indexes in the terms screen's vertical layout: 0 is the WebView, 1 the accept button,
	 * 2 the decline button.
	 */
	private static final int ACCEPT = 1, DECLINE = 2;

	private PagarTicketNEPOSActivity open(String ticketNumber) throws Exception {
		NeposTicket ticket = (NeposTicket) query(session.getToken(), ticketNumber).result;
		Intent intent = new Intent(context, PagarTicketNEPOSActivity.class).putExtra("ticketNEPOS", ticket);
		// setup takes the screen through creation to a resumed, visible state ready for input.
		return Robolectric.buildActivity(PagarTicketNEPOSActivity.class, intent).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	private static void fillCard(Activity activity, String number) {
		type(activity, R.id.pagamento_numero_cartao, number);
		type(activity, R.id.pagamento_validade_cartao, "12/30");
		type(activity, R.id.pagamento_codigo_cartao, "123");
	}

	private static String snackbar(Activity activity) {
		// Null while no Snackbar is shown, which is what the waits below poll for.
		TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
		return text == null ? null : text.getText().toString();
	}

	private static String dialogMessage() {
		// Reads only the newest dialog, so the dialog under test must be the last one shown.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	private static void answerDialog(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// Idling runs whatever the click posted to the main looper before the caller checks its
		// effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View content(Activity activity) {
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * Takes the request the paying screen started for a result and opens it as TermoDeUsoActivity.
	 * It clicks the chosen button and hands that result code back to the paying screen.
	 */
	private static void answerTerms(PagarTicketNEPOSActivity activity, int button) {
		Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
		TermoDeUsoActivity terms = Robolectric.buildActivity(TermoDeUsoActivity.class, ask).setup().get();
		((ViewGroup) content(terms)).getChildAt(button).performClick();
		shadowOf(activity).receiveResult(ask, shadowOf(terms).getResultCode(), null);
	}

	/**
	 * Ticks the save box, accepts the terms this asks for, pays, and waits until the screen
	 * finishes after success.
	 */
	private static void payNewCardAndSave(PagarTicketNEPOSActivity activity) throws InterruptedException {
		((CheckBox) activity.findViewById(R.id.pagamento_guardar_cartao_check)).setChecked(true);
		answerTerms(activity, ACCEPT);
		activity.pagar(null);
		waitFor(activity::isFinishing);
	}

	/**
	 * Pays through a server in front of the stand-in that points the app back at the stand-in,
	 * passes the payment on when charge is true, and answers 500; gives the Snackbar that follows.
	 */
	private String snackbarAfterFailedPayment(boolean charge) throws Exception {
		PagarTicketNEPOSActivity activity = open("100200300");
		fillCard(activity, "4111111111111111");
		String standIn = ConnectionTask.serverUrl;
		// Port 0 lets the system pick a free loopback port.
		HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		failing.createContext("/", exchange -> {
			byte[] payment = exchange.getRequestBody().readAllBytes();
			// Resetting the URL inside the handler sends the requery that follows the failed
			// payment straight to MallServer.
			ConnectionTask.serverUrl = standIn;
			if (charge) {
				// With charge true the payment body is forwarded, so MallServer marks the ticket
				// paid even though the app receives 500.
				HttpURLConnection passed = (HttpURLConnection) new URL(standIn + exchange.getRequestURI()).openConnection();
				passed.setDoOutput(true);
				passed.getOutputStream().write(payment);
				passed.getResponseCode();
			}
			// Length -1 sends the status with no body.
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		failing.start();
		try {
			// Only the payment request reaches this server, because its handler points the app
			// back at MallServer.
			ConnectionTask.serverUrl = "http://localhost:" + failing.getAddress().getPort();
			activity.pagar(null);
			waitFor(() -> snackbar(activity) != null);
			return snackbar(activity);
		} finally {
			// stop(0) closes the server at once, without waiting for open exchanges.
			failing.stop(0);
		}
	}

	@Test
	public void showsTicketAndHidesFormWhenNothingIsDue() throws Exception {
		PagarTicketNEPOSActivity activity = open("100200301");
		assertEquals("100200301", text(activity, R.id.pagamento_numero_ticket));
		// Entry date and time are joined with "às", and the amount gets the R$ prefix and a
		// thousands dot.
		assertEquals("16/12/2026 às 10:40", text(activity, R.id.pagamento_entrada_ticket));
		assertEquals("R$ 1.234,56", text(activity, R.id.pagamento_tarifa_ticket));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pagamento_formulario).getVisibility());

		PagarTicketNEPOSActivity paid = open("100200302");
		assertEquals("R$ 0,00", text(paid, R.id.pagamento_tarifa_ticket));
		// With nothing due, the whole card form is hidden.
		assertEquals(View.GONE, paid.findViewById(R.id.pagamento_formulario).getVisibility());
	}

	@Test
	public void paysWithNewCardOpensReceiptAndKeepsCardMasked() throws Exception {
		PagarTicketNEPOSActivity activity = open("100200301");
		type(activity, R.id.pagamento_numero_cartao, "4111111111111111");
		// The brand spinner follows the typed number without any selection by hand.
		assertEquals("Visa", ((Spinner) activity.findViewById(R.id.pagamento_bandeira_cartao)).getSelectedItem());
		// The click opens the expiry dialog; idling shows it before its OK is pressed.
		activity.findViewById(R.id.pagamento_validade_cartao).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		// No expiry was passed in, so the pickers start at today and OK writes the current MM/yy.
		assertEquals(new SimpleDateFormat("MM/yy", Locale.US).format(new Date()), text(activity, R.id.pagamento_validade_cartao));
		type(activity, R.id.pagamento_codigo_cartao, "123");
		payNewCardAndSave(activity);

		// The receipt is opened with the payment flag, so its text starts with the confirmation
		// line.
		Intent receipt = shadowOf(activity).getNextStartedActivity();
		String shown = ((TextView) content(Robolectric.buildActivity(ReciboNEPOSActivity.class, receipt).setup().get())).getText().toString();
		assertTrue(shown, shown.startsWith("Pagamento efetuado") && shown.contains("R$ 1.234,56"));
		// The kept card is stored masked, showing only its last four digits.
		assertEquals("**** **** **** 1111", CardUtil.getSavedCardNumber(context, "42"));
	}

	@Test
	public void wrongFieldsShowAllTheirMessagesTogetherAndSendNothing() throws Exception {
		PagarTicketNEPOSActivity activity = open("100200300");
		// With an empty form, all four messages appear together in one error view, one per line.
		activity.pagar(null);
		assertEquals(lines(activity, R.string.numero_cartao_vazio, R.string.validade_vazio, R.string.cod_seguranca_vazio,
				R.string.bandeira_vazia), text(activity, R.id.pagamento_texto_erros));

		// Twelve digits fail the number check, 01/20 is in the past, and the CPF has wrong check
		// digits; the brand message stays.
		type(activity, R.id.pagamento_numero_cartao, "411111111111");
		type(activity, R.id.pagamento_validade_cartao, "01/20");
		type(activity, R.id.pagamento_codigo_cartao, "123");
		type(activity, R.id.pagamento_documento_cartao, "123.456.789-00");
		activity.pagar(null);
		assertEquals(lines(activity, R.string.numero_cartao_vazio, R.string.validade_invalida_menor_atual,
				R.string.cpf_cnpj_invalido, R.string.bandeira_vazia), text(activity, R.id.pagamento_texto_erros));
		// A summary Snackbar follows, and no dialog is ever shown, so no payment is sent.
		waitFor(() -> snackbar(activity) != null);
		assertEquals(activity.getString(R.string.campos_cartao_vazios), snackbar(activity));
		assertNull(ShadowDialog.getLatestDialog());
	}

	/**
	 * Joins the strings with a newline between them and none at the end, e.g. ids a and b give
	 * "a\nb", to match the error view.
	 */
	private static String lines(Activity activity, int... ids) {
		StringBuilder text = new StringBuilder();
		for (int id : ids) {
			text.append(text.length() == 0 ? "" : "\n").append(activity.getString(id));
		}
		return text.toString();
	}

	@Test
	public void keptCardPaysAfterYesAndIsDeletedAfterYes() throws Exception {
		PagarTicketNEPOSActivity first = open("100200300");
		fillCard(first, "4111111111111111");
		payNewCardAndSave(first);

		// Two screens open on the same ticket once a card is kept: one pays with it, the other
		// deletes it.
		PagarTicketNEPOSActivity paying = open("100200301"), deleting = open("100200301");
		assertEquals("**** **** **** 1111", text(paying, R.id.pagamento_numero_cartao_mascarado));
		// With a kept card the new-card fields are hidden and the masked number is shown.
		assertEquals(View.GONE, paying.findViewById(R.id.pagamento_layout_sem_cartao).getVisibility());
		paying.pagar(null);
		// Paying with the kept card asks for confirmation first; yes sends the payment.
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		waitFor(paying::isFinishing);
		NeposReceipt receipt = shadowOf(paying).getNextStartedActivity().getParcelableExtra("recibo");
		// The receipt extra holds the amount as the server formats it, without R$.
		assertEquals("1.234,56", receipt.amount);

		deleting.apagarCartao(null);
		// No on the delete confirmation keeps the card.
		answerDialog(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("**** **** **** 1111", CardUtil.getSavedCardNumber(context, "42"));
		deleting.apagarCartao(null);
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		// After yes the saved number reads as an empty string, and the screen goes back to the
		// new-card layout with its save box.
		assertEquals("", CardUtil.getSavedCardNumber(context, "42"));
		assertEquals(View.GONE, deleting.findViewById(R.id.pagamento_layout_cartao_salvo).getVisibility());
		assertEquals(View.VISIBLE, deleting.findViewById(R.id.pagamento_layout_sem_cartao).getVisibility());
		assertEquals(View.VISIBLE, deleting.findViewById(R.id.pagamento_guardar_cartao_check).getVisibility());
	}

	@Test
	public void refusedCardShowsServerMessageAndUnknownSessionEndsIt() throws Exception {
		PagarTicketNEPOSActivity refused = open("100200300");
		// The server refuses this number, and its refusal text appears unchanged in the Snackbar.
		fillCard(refused, "4111111111111112");
		refused.pagar(null);
		waitFor(() -> snackbar(refused) != null);
		assertEquals("Número do cartão inválido", snackbar(refused));

		// Stores a session whose token the server does not know, so the payment meets the
		// expired-session path.
		new Session(server.issueSession("42").put("token", "desconhecido")).save(context);
		PagarTicketNEPOSActivity expired = open("100200300");
		fillCard(expired, "4111111111111111");
		expired.pagar(null);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertEquals(expired.getString(R.string.erro_sessao_expirada), dialogMessage());
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(expired.isFinishing());
		// OK on the alert finishes the screen and clears the stored token.
		assertEquals("", new Session(context).getToken());
	}

	@Test
	public void serverErrorRequeriesTicketAndTellsWhetherItWasPaid() throws Exception {
		// Without charge the requery finds the ticket still due and says so; with charge it finds
		// the ticket paid and reports success.
		assertEquals(context.getString(R.string.erro_conexao_pagar_ticket_consultado), snackbarAfterFailedPayment(false));
		assertEquals(context.getString(R.string.ticket_pago_com_sucesso_nepos), snackbarAfterFailedPayment(true));
	}

	@Test
	public void paymentAfterTheWindowShowsExpiryAlertWhoseOkCloses() throws Exception {
		PagarTicketNEPOSActivity activity = open("100200300");
		fillCard(activity, "4111111111111111");
		// The looper clock moves one minute past the configured payment window, so pagar shows the
		// expiry alert instead of sending.
		int minutes = activity.getResources().getInteger(R.integer.nepos_pagamento_timeout_minutos);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes + 1));
		activity.pagar(null);
		assertEquals(activity.getString(R.string.alerta_expiracao_nepos), dialogMessage());
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void termsLinkOnlyShowsTermsAndSaveCardAsksForThemUntilAccepted() throws Exception {
		PagarTicketNEPOSActivity activity = open("100200300");
		activity.findViewById(R.id.pagamento_link_termo).performClick();
		Intent view = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Opened from the link as view only, the terms screen holds just the WebView, with no
		// buttons.
		assertEquals(1, ((ViewGroup) content(Robolectric.buildActivity(TermoDeUsoActivity.class, view).setup().get())).getChildCount());

		CheckBox save = activity.findViewById(R.id.pagamento_guardar_cartao_check);
		save.setChecked(true);
		// Declining unticks the box.
		answerTerms(activity, DECLINE);
		assertFalse(save.isChecked());
		save.setChecked(true);
		answerTerms(activity, ACCEPT);
		assertTrue(save.isChecked());
		// Once the terms are accepted, ticking the box again asks nothing more.
		save.setChecked(false);
		save.setChecked(true);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void scannedCardFillsNumberAndExpiry() throws Exception {
		PagarTicketNEPOSActivity activity = open("100200300");
		// This request code routes the result to the card-scan handling.
		activity.onActivityResult(5465, Activity.RESULT_OK, new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT,
				new CreditCard("4111111111111111", 3, 0, null, null, null)));
		// A scan whose expiry year is 0 leaves the expiry field empty.
		assertEquals("", text(activity, R.id.pagamento_validade_cartao));
		activity.onActivityResult(5465, Activity.RESULT_OK, new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT,
				new CreditCard("5555555555554444", 3, 2030, null, null, null)));
		assertEquals("5555555555554444", text(activity, R.id.pagamento_numero_cartao));
		// The scanned expiry fills in as MM/yyyy, and focus moves to the security code.
		assertEquals("03/2030", text(activity, R.id.pagamento_validade_cartao));
		assertTrue(activity.findViewById(R.id.pagamento_codigo_cartao).isFocused());
	}
}
