/*
 * Before a finder runs, adds a restriction through CentralCertificacaoUtils keyed on the logged-in
 * user, labelled CENTRO DE RESULTADO and tied to the CODCENCUS column. Nothing is added when the
 * session has no usuario_logado or when the session property IGNORAR_REGRAS is true, which
 * defaults to false.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcs;

import br.com.meldaria.jape.core.FinderListener;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;

import java.math.BigDecimal;

public class ContratoFinderListener implements FinderListener {

	@Override
	public void beforeExecute(EntityMetaData entity, FinderWrapper finder) throws Exception {
		BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");

		if (codUsuarioLogado != null && !JapeSession.getPropertyAsBoolean(CentralCertificacaoUtils.IGNORAR_REGRAS, Boolean.FALSE)) {
			CentralCertificacaoUtils.adicionaRegraInstanciaEstrangeira(codUsuarioLogado, finder, "CENTRO DE RESULTADO", "CODCENCUS");
		}
	}

}
