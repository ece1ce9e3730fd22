/*
 * Copies the task's error and result once, at construction; on success erro is null.
 */
package app.core.common.base.conexao;

import app.shared.common.core.task.ConnectionError;
import app.shared.common.core.task.ConnectionTask;

/**
 * The answer of a call: its error, or its data.
 */
public class Resposta {

	public final ConnectionError erro;
	public final Object dados;

	public Resposta(ConnectionTask tarefa) {
		erro = tarefa.error;
		dados = tarefa.result;
	}
}
