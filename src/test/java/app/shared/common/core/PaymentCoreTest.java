/*
 * Checks the shared payment helpers against the MallServer that ServerTestBase starts: document
 * check digits, card brand detection, card encryption with the session key, and a full ticket
 * query and payment. The payment test follows the order a caller uses. It queries the ticket,
 * copies its transaction, validation, number and parking codes into a PaymentTask together with
 * the encrypted card and the session token, awaits the task, and then queries the ticket again.
 */
package app.shared.common.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.shared.common.core.model.NeposReceipt;
import app.shared.common.core.model.NeposTicket;
import app.shared.common.core.task.PaymentTask;
import app.shared.common.core.util.CardUtil;
import app.shared.common.core.util.DocumentValidator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.MallServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentCoreTest extends ServerTestBase {

	/**
	 * Fields are separated by semicolons: number, expiry as MM/yyyy, security code, brand.
	 */
	private static final String CARD = "4111111111111111;12/2030;123;VISA";

	@Test
	public void cpfAndCnpjCheckDigits() {
		assertTrue(DocumentValidator.isValidCpf("529.982.247-25"));
		assertFalse(DocumentValidator.isValidCpf("529.982.247-52"));
		// A CPF made of eleven equal digits is rejected even though its digits are consistent.
		assertFalse(DocumentValidator.isValidCpf("111.111.111-11"));
		assertTrue(DocumentValidator.isValidCnpj("11.222.333/0001-81"));
		assertFalse(DocumentValidator.isValidCnpj("11.222.333/0001-18"));
	}

	@Test
	public void detectsBrandByPrefix() {
		assertEquals("VISA", CardUtil.detectBrand("4111111111111111"));
		assertEquals("AMEX", CardUtil.detectBrand("378282246310005"));
		// This number starts with 4 yet is expected as ELO, so a leading 4 alone does not decide
		// VISA.
		assertEquals("ELO", CardUtil.detectBrand("4389350000000000"));
		// A number that matches no brand prefix gives INDETERMINADA instead of null.
		assertEquals("INDETERMINADA", CardUtil.detectBrand("9111111111111111"));
	}

	@Test
	public void serverReadsEncryptedCard() throws Exception {
		assertEquals(CARD, MallServer.decrypt(session.getEncryptionKey(), CardUtil.encrypt(session.getEncryptionKey(), CARD)));
	}

	@Test
	public void queriesTicketThenPaysItWithNewCard() throws Exception {
		NeposTicket ticket = (NeposTicket) query(session.getToken(), "100200300").result;
		assertEquals("12,50", ticket.amount);
		assertEquals("16/12/2026", ticket.entryDate);

		PaymentTask payment = new PaymentTask(listener);
		payment.cardData = CardUtil.encrypt(session.getEncryptionKey(), CARD);
		payment.purchase = true;
		payment.transactionCode = ticket.transactionCode;
		payment.validationCode = ticket.validationCode;
		payment.ticketNumber = ticket.number;
		payment.parkingCode = ticket.parkingCode;
		payment.token = session.getToken();
		payment.userId = session.getUserId();
		// 1250 cents matches the ticket's "12,50" amount.
		payment.amountCents = 1250;
		await(payment);
		assertNull(payment.error);
		NeposReceipt receipt = (NeposReceipt) payment.result;
		assertEquals("12,50", receipt.amount);
		assertFalse(receipt.cardToken.isEmpty());

		// Querying the same ticket again after a successful payment shows nothing left to pay.
		assertEquals("0,00", ((NeposTicket) query(session.getToken(), "100200300").result).amount);
	}

	@Test
	public void unknownTokenAnswers401() throws Exception {
		// The server's 401 for a token it does not know comes back as error code -401.
		assertEquals(-401, query("unknown", "100200300").error.getCode());
	}
}
