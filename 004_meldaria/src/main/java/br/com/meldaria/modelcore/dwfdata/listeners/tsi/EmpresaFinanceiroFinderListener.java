/*
 * Before each query the finder runs, it adds a certification rule to the finder for the logged
 * user, applied to entity "Empresa" on column CODEMP. It skips this when the session has no logged
 * user, or when the session property "ignorar.regras.certificacao.empresa" is true.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.core.FinderListener;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;

import java.math.BigDecimal;

public class EmpresaFinanceiroFinderListener implements FinderListener {

	@Override
	public void beforeExecute(EntityMetaData entity, FinderWrapper finder) throws Exception {
		BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
		// With no logged user the finder is left unchanged.
		if (codUsuarioLogado == null) {
			return;
		}

		// The property defaults to false, so the rule applies unless the session explicitly turns
		// it off.
		if (JapeSession.getPropertyAsBoolean("ignorar.regras.certificacao.empresa", false)) {
			return;
		}

		CentralCertificacaoUtils.adicionaRegraInstanciaEstrangeira(codUsuarioLogado, finder, "Empresa", "CODEMP");
	}

}
