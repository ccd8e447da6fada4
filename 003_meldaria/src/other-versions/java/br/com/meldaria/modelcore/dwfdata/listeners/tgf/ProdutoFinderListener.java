/*
 * Limits product searches for the logged-in user. Before a finder runs, it reads the user code
 * from the session. When that code is present, it asks CentralCertificacaoUtils to add restriction
 * rules for the CODPROD and CODGRUPOPROD columns. Without a session user, the finder runs
 * unchanged.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.FinderListener;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;

import java.math.BigDecimal;

public class ProdutoFinderListener implements FinderListener {
	
	@Override
	public void beforeExecute(EntityMetaData entity, FinderWrapper finder) throws Exception {
		BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
		
		if (codUsuarioLogado != null){
			CentralCertificacaoUtils.adicionaRegraInstanciaEstrangeira(codUsuarioLogado, finder, "Produto", "CODPROD");
			CentralCertificacaoUtils.adicionaRegraInstanciaEstrangeira(codUsuarioLogado, finder, "Grupo de Produto", "CODGRUPOPROD");
		}
	}
}
