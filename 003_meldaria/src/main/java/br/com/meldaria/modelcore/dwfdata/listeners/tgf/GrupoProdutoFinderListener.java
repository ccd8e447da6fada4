/*
 * Before each product-group finder runs, this adds a restriction on CODGRUPOPROD for the logged-in
 * user through CentralCertificacaoUtils, with the label Grupo de Produto.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.FinderListener;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;

import java.math.BigDecimal;

public class GrupoProdutoFinderListener implements FinderListener {

	@Override
	public void beforeExecute(EntityMetaData entity, FinderWrapper finder) throws Exception {
		BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
		// When the session context has no usuario_logado, the finder runs without the restriction.
		if (codUsuarioLogado != null) {
			CentralCertificacaoUtils.adicionaRegraInstanciaEstrangeira(codUsuarioLogado, finder, "Grupo de Produto", "CODGRUPOPROD");
		}
	}

}
