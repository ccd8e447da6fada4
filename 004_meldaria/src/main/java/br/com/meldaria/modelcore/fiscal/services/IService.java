/*
 * Service contract: a debug message sink and access to its ServerState.
 */
package br.com.meldaria.modelcore.fiscal.services;

import br.com.meldaria.modelcore.fiscal.utils.ServerState;

public interface IService {

	void printFromDebug(String mensagem);

	ServerState getServerState();
}
