/*
 * Before a query on the TGFTAG entity runs, narrows it with CentralCertificacaoUtils rules for the
 * logged-in user, whose code is read from the session context.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.FinderListener;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;

import java.math.BigDecimal;

public class AgendamentoTarefaFinderListener implements FinderListener {

	public AgendamentoTarefaFinderListener() {
	}

	@Override
	public void beforeExecute(EntityMetaData entity, FinderWrapper finder) throws Exception {
		BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
		
		// The rules are skipped when no user code is present, or when the session sets the
		// IGNORAR_REGRAS flag; an absent flag counts as false.
		if (codUsuarioLogado != null && !JapeSession.getPropertyAsBoolean(CentralCertificacaoUtils.IGNORAR_REGRAS, Boolean.FALSE)) {
			CentralCertificacaoUtils.aplicaRegrasCentral("TGFTAG", finder, codUsuarioLogado);
		}
	}

}
