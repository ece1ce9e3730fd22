/*
 * Per execute(), ConnectionTask calls exactly one of these two methods, chosen by whether error is
 * null.
 */
package app.shared.common.core.task;

/**
 * Gets the answer of a ConnectionTask, on the main thread.
 */
public interface ConnectionListener {

	void conexaoRetornouComSucesso(ConnectionTask tarefa);

	void conexaoRetornouComErro(ConnectionTask tarefa);
}
