/*
 * Before a finder runs, narrows it with the central certification rules for TGFCOT, applied for
 * the logged-in user's code.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.FinderListener;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;

import java.math.BigDecimal;

public class CabecalhoCotacaoFinderListener implements FinderListener {
	@Override
	public void beforeExecute(EntityMetaData entity, FinderWrapper finder) throws Exception {
		BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
		// The rules are skipped when the session context has no logged-in user, or when the
		// session property IGNORAR_REGRAS is true; the property is treated as false when absent.
		if ((codUsuarioLogado != null) && !JapeSession.getPropertyAsBoolean(CentralCertificacaoUtils.IGNORAR_REGRAS, Boolean.FALSE)) {
			CentralCertificacaoUtils.aplicaRegrasCentral("TGFCOT", finder, codUsuarioLogado);
		}
	}
}
