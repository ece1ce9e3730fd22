/*
 * The default methods turn each finished ConnectionTask into a Resposta holding its error and
 * result, then call the matching Resposta method, so implementers write only those two.
 */
package app.core.common.base.conexao;

import app.shared.common.core.task.ConnectionListener;
import app.shared.common.core.task.ConnectionTask;

/**
 * Gets the answer of a Conexao, on the main thread, as a Resposta.
 */
public interface ConexaoListener extends ConnectionListener {

	void conexaoRetornouComSucesso(Resposta resposta);

	void conexaoRetornouComErro(Resposta resposta);

	@Override
	default void conexaoRetornouComSucesso(ConnectionTask tarefa) {
		conexaoRetornouComSucesso(new Resposta(tarefa));
	}

	@Override
	default void conexaoRetornouComErro(ConnectionTask tarefa) {
		conexaoRetornouComErro(new Resposta(tarefa));
	}
}
