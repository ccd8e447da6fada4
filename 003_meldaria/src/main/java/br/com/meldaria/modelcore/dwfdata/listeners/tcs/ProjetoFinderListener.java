/*
 * Adds a CODPROJ rule to each project finder before it runs, using the code of the user logged
 * into the session.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcs;

import br.com.meldaria.jape.core.FinderListener;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;

import java.math.BigDecimal;

public class ProjetoFinderListener implements FinderListener {


	@Override
	public void beforeExecute(EntityMetaData entity, FinderWrapper finder) throws Exception {
		BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
		// When the session has no user code, the finder is left as it is.
		if (codUsuarioLogado != null) {
		    CentralCertificacaoUtils.adicionaRegraInstanciaEstrangeira(codUsuarioLogado, finder, "Projeto", "CODPROJ");
		}
	}



}
