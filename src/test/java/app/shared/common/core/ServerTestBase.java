/*
 * Base for Robolectric tests that talk to a local MallServer. Before each test it starts the
 * server on the port of the servidor_url string, loads tickets from a CSV file, and issues and
 * stores a session; after each test it stops the server. Every task reports to one shared
 * listener, which adds each answered task to answered, success or error alike. await and waitFor
 * run the main looper until the task appears there, so a test can read result or error right
 * after.
 */
package app.shared.common.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.shared.common.core.model.Session;
import app.shared.common.core.task.ConnectionListener;
import app.shared.common.core.task.ConnectionTask;
import app.shared.common.core.task.TicketQueryTask;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.MallServer;

/**
 * Starts the server stand-in where the servidor_url setting points, with a stored session of user 42.
 */
public abstract class ServerTestBase {

	protected final Context context = RuntimeEnvironment.getApplication();
	protected final List<ConnectionTask> answered = new ArrayList<>();
	protected final ConnectionListener listener = new ConnectionListener() {
		public void conexaoRetornouComSucesso(ConnectionTask tarefa) {
			answered.add(tarefa);
		}

		public void conexaoRetornouComErro(ConnectionTask tarefa) {
			answered.add(tarefa);
		}
	};
	protected MallServer server;
	protected Session session;

	@Before
	public void startServer() throws Exception {
		// ConnectionTask.serverUrl is static, so this value reaches every task, and a test that
		// changes it affects later tasks.
		ConnectionTask.serverUrl = context.getString(R.string.servidor_url);
		server = new MallServer(URI.create(ConnectionTask.serverUrl).getPort(), Paths.get("stubs/server/tickets.csv"));
		server.start();
		// The session is saved to the context and read back, so session holds what the app itself
		// would load.
		new Session(server.issueSession("42")).save(context);
		session = new Session(context);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Runs the main looper, its clock 100 ms on each turn, until done holds (background answers are
	 * posted to it).
	 */
	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 1000 turns of 10 ms each, about ten seconds of real time and 100 seconds of
		// looper time; after that the assertion fails.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue(done.getAsBoolean());
	}

	protected <T extends ConnectionTask> T await(T task) throws InterruptedException {
		task.execute();
		waitFor(() -> answered.contains(task));
		return task;
	}

	/**
	 * Always queries parking code PPA as the stored user; the token is a parameter so a test can
	 * send an unknown one.
	 */
	protected TicketQueryTask query(String token, String ticketNumber) throws InterruptedException {
		TicketQueryTask query = new TicketQueryTask(listener);
		query.userId = session.getUserId();
		query.token = token;
		query.ticketNumber = ticketNumber;
		query.parkingCode = "PPA";
		return await(query);
	}
}
