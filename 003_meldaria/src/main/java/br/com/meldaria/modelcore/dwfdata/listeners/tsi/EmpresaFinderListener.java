/*
 * Finder hook that runs before entity queries. When a user is logged in and the JapeSession flag
 * ignorar.regras.certificacao.empresa is false, it passes that user and the finder to
 * CentralCertificacaoUtils with "Empresa" and "CODEMP"; otherwise the query runs unchanged.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.core.FinderListener;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;

import java.math.BigDecimal;

public class EmpresaFinderListener implements FinderListener {
	public void beforeExecute(EntityMetaData entity, FinderWrapper finder) throws Exception {
		BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
		if (codUsuarioLogado != null && !JapeSession.getPropertyAsBoolean("ignorar.regras.certificacao.empresa", false)) {
			CentralCertificacaoUtils.adicionaRegraInstanciaEstrangeira(codUsuarioLogado, finder, "Empresa", "CODEMP");
		}
	}
}
