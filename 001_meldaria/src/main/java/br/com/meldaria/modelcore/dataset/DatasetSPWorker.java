/*
 * Contract for dataset request handlers: acceptService tells whether a worker takes a given
 * ServiceContext, and processRequest serves it.
 */
package br.com.meldaria.modelcore.dataset;

import br.com.meldaria.ws.ServiceContext;

public interface DatasetSPWorker {
	boolean acceptService(ServiceContext ctx) throws Exception;
	void processRequest(ServiceContext serviceContext) throws Exception;
}
