/*
 * Before each search, adds the logged-in user's foreign-instance rule to the finder for entity
 * EMPRESA through column CODEMP via CentralCertificacaoUtils.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;

import java.math.BigDecimal;

public class VariacaoCustoProdutoCrudListener extends CRUDServiceListenerAdapter {

	@Override
	public void beforeFind(FinderWrapper finder) throws Exception {
		BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
		// Without a logged-in user in the session context, the finder is left as it is.
		if (codUsuarioLogado != null) {
			CentralCertificacaoUtils.adicionaRegraInstanciaEstrangeira(codUsuarioLogado, finder, "EMPRESA", "CODEMP");
		}
	}
}
