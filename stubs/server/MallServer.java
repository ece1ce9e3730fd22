/*
 * Stand-in for the mall's back end, which cannot be had here: a small HTTP server on loopback that
 * does the work of each call the app makes (account creation, session refresh, parking ticket query
 * and payment, the report of each request, the registration in the promotion and loyalty
 * programmes) from its own state. The tickets come from tickets.csv beside this file.
 * Run on its own with a port (see the README); tests start it on loopback and issue sessions with
 * issueSession.
 */
package server;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MallServer {

	private static final Locale PT_BR = new Locale("pt", "BR");
	private static final SecureRandom RANDOM = new SecureRandom();

	/** A refused call: its HTTP status and message. */
	static class Refusal extends Exception {
		final int status;

		Refusal(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	interface Call {
		JSONObject answer(JSONObject request) throws Exception;
	}

	private final HttpServer http;
	private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
	private final Map<String, String[]> tickets = new ConcurrentHashMap<>();
	private final Map<String, String[]> cards = new ConcurrentHashMap<>();
	public final List<JSONObject> reports = Collections.synchronizedList(new ArrayList<>());
	public final Map<String, JSONObject> accounts = new ConcurrentHashMap<>();
	/** "program userId" */
	public final Set<String> enrolled = Collections.synchronizedSet(new HashSet<>());

	public MallServer(int port, Path ticketFile) throws IOException {
		for (String line : Files.readAllLines(ticketFile, StandardCharsets.UTF_8)) {
			if (!line.isBlank() && !line.startsWith("#")) {
				String[] ticket = line.split(";");
				tickets.put(ticket[0], ticket);
			}
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		route("/api/v1/conta/cadastrar.json", this::createAccount);
		route("/api/v1/sessao/renovar.json", this::refreshSession);
		route("/api/v1/prizor/promo/registrar.json", request -> enroll("promo", request));
		route("/api/v1/prizor/fidelidade/registrar.json", request -> enroll("fidelidade", request));
		route("/api/v1/estacionamento/consultar.json", this::queryTicket);
		route("/api/v1/estacionamento/pagar.json", this::pay);
		route("/api/v1/estacionamento/requisicao.json", request -> {
			reports.add(request);
			return new JSONObject();
		});
	}

	public static void main(String[] args) throws IOException {
		MallServer server = new MallServer(args.length > 0 ? Integer.parseInt(args[0]) : 18080,
				Paths.get(args.length > 1 ? args[1] : "stubs/server/tickets.csv"));
		server.start();
		System.out.println("Listening on http://localhost:" + server.http.getAddress().getPort());
	}

	public void start() {
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	/**
	 * A new session for a user, as account creation gives it.
	 */
	public JSONObject issueSession(String userId) throws JSONException {
		byte[] key = new byte[16];
		RANDOM.nextBytes(key);
		JSONObject session = new JSONObject().put("userId", userId).put("token", newToken())
				.put("encryptionKey", Base64.getEncoder().encodeToString(key)).put("userKey", newToken())
				.put("requestToken", newToken());
		sessions.put(session.getString("token"), session);
		return new JSONObject(session.toString());
	}

	/**
	 * Account creation: stores the registration and answers a new session, the registration under
	 * "cadastro".
	 */
	public synchronized JSONObject createAccount(JSONObject request) throws Exception {
		for (String key : new String[]{"nome", "documento", "email", "dataNascimento"}) {
			if (request.optString(key).isBlank()) {
				throw new Refusal(422, "Dados obrigatórios não informados");
			}
		}
		String userId = String.valueOf(1000 + accounts.size());
		accounts.put(userId, request);
		return issueSession(userId).put("cadastro", request);
	}

	/**
	 * The card data the app encrypts: Base64 of the IV followed by the AES/CBC cipher text.
	 */
	public static String decrypt(String key, String data) throws GeneralSecurityException {
		byte[] message = Base64.getDecoder().decode(data);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(key), "AES"),
				new IvParameterSpec(message, 0, 16));
		return new String(cipher.doFinal(message, 16, message.length - 16), StandardCharsets.UTF_8);
	}

	private void route(String path, Call call) {
		http.createContext(path, exchange -> {
			int status = 200;
			String answer;
			try (InputStream in = exchange.getRequestBody()) {
				answer = call.answer(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))).toString();
			} catch (Refusal refusal) {
				status = refusal.status;
				answer = "{\"message\":" + JSONObject.quote(refusal.getMessage()) + "}";
			} catch (Exception e) {
				status = 400;
				answer = "{\"message\":\"Requisição inválida\"}";
			}
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	private JSONObject session(JSONObject request) throws Refusal {
		JSONObject session = sessions.get(request.optString("token"));
		if (session == null) {
			throw new Refusal(401, "Sessão expirada");
		}
		return session;
	}

	private JSONObject refreshSession(JSONObject request) throws Refusal, JSONException {
		JSONObject session = session(request);
		session.put("requestToken", newToken());
		return new JSONObject(session.toString());
	}

	private JSONObject enroll(String program, JSONObject request) throws Refusal {
		String userId = session(request).optString("userId");
		JSONObject registration = accounts.get(userId);
		if (registration == null) {
			throw new Refusal(422, "Cadastro não encontrado");
		}
		enrolled.add(program + " " + userId);
		return registration;
	}

	private String[] ticket(JSONObject request) throws Refusal {
		String[] ticket = tickets.get(request.optString("ticketNumber"));
		if (ticket == null || !ticket[1].equals(request.optString("parkingCode"))) {
			throw new Refusal(422, "Ticket não encontrado");
		}
		return ticket;
	}

	private JSONObject queryTicket(JSONObject request) throws Refusal, JSONException {
		session(request);
		String[] ticket = ticket(request);
		return new JSONObject().put("number", ticket[0]).put("parkingCode", ticket[1]).put("entryDate", ticket[2])
				.put("entryTime", ticket[3]).put("amount", amount(ticket[4])).put("cardBrands", ticket[5])
				.put("transactionCode", ticket[6]).put("validationCode", ticket[7]);
	}

	// Card data: number;MM/yyyy;security code;brand, encrypted with the session's key for a new
	// card, or the token of a card that this user paid with before.
	private JSONObject pay(JSONObject request) throws Refusal, JSONException {
		JSONObject session = session(request);
		String[] ticket = ticket(request);
		String userId = session.getString("userId");
		String cardToken = request.getString("cardData");
		String[] card;
		if (request.getBoolean("purchase")) {
			try {
				String[] fields = decrypt(session.getString("encryptionKey"), cardToken).split(";");
				card = new String[]{userId, fields[0], fields[1]};
			} catch (GeneralSecurityException | RuntimeException e) {
				throw new Refusal(422, "Dados do cartão inválidos");
			}
			if (!passesLuhn(card[1])) {
				throw new Refusal(422, "Número do cartão inválido");
			}
			cardToken = newToken();
		} else {
			card = cards.get(cardToken);
			if (card == null || !card[0].equals(userId)) {
				throw new Refusal(422, "Cartão não encontrado");
			}
		}
		try {
			if (YearMonth.parse(card[2], DateTimeFormatter.ofPattern("MM/yyyy")).isBefore(YearMonth.now())) {
				throw new Refusal(422, "Cartão vencido");
			}
		} catch (DateTimeParseException e) {
			throw new Refusal(422, "Validade do cartão inválida");
		}
		String paid;
		synchronized (ticket) {
			if (ticket[4].equals("0")) {
				throw new Refusal(422, "Ticket já pago");
			}
			if (request.getInt("amountCents") != Integer.parseInt(ticket[4])) {
				throw new Refusal(422, "Valor diferente do devido");
			}
			paid = ticket[4];
			ticket[4] = "0";
		}
		cards.put(cardToken, card);
		return new JSONObject().put("ticketNumber", ticket[0]).put("amount", amount(paid)).put("cardToken", cardToken)
				.put("paymentDate", new SimpleDateFormat("dd/MM/yyyy HH:mm", PT_BR).format(new Date()))
				.put("authorizationCode", String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1000000)));
	}

	private static boolean passesLuhn(String number) {
		if (!number.matches("\\d{12,19}")) {
			return false;
		}
		int sum = 0;
		for (int i = number.length() - 1, doubled = 0; i >= 0; i--, doubled ^= 1) {
			int digit = (number.charAt(i) - '0') << doubled;
			sum += digit > 9 ? digit - 9 : digit;
		}
		return sum % 10 == 0;
	}

	private static String amount(String cents) {
		return String.format(PT_BR, "%,.2f", Integer.parseInt(cents) / 100.0);
	}

	private static String newToken() {
		byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		StringBuilder token = new StringBuilder();
		for (byte b : bytes) {
			token.append(String.format("%02x", b));
		}
		return token.toString();
	}
}
