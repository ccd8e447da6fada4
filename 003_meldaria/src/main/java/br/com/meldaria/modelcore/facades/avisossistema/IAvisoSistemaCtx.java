/*
 * Contract for system warnings that run against a request's service context.
 */
package br.com.meldaria.modelcore.facades.avisossistema;

import br.com.meldaria.ws.ServiceContext;

public interface IAvisoSistemaCtx {
	static final String ENTITY_NAME = "AvisoSistema";
 
    public void executar(ServiceContext ctx) throws Exception;
}
