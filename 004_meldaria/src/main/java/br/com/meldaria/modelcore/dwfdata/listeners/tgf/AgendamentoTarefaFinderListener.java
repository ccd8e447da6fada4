/*
 * Applies the certification center's access rules to task-schedule lookups before each find runs,
 * for the entity "TGFTAG". The rules are skipped when no user is logged in, when the session asks
 * to ignore them, or when the schedule type is "PED".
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

	@Override
	public void beforeExecute(EntityMetaData entity, FinderWrapper finder) throws Exception {
		BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
		Object tipoAgendamento = "";
		// The first finder value is read as the schedule type; with no finder or no values it
		// stays "", which never equals "PED", so the rules still apply.
		if (finder != null && finder.getValues().length > 0) {
			tipoAgendamento = finder.getValues()[0];
		}
		if (codUsuarioLogado != null && !JapeSession.getPropertyAsBoolean(CentralCertificacaoUtils.IGNORAR_REGRAS, Boolean.FALSE) && !"PED".equals(tipoAgendamento)) {
			CentralCertificacaoUtils.aplicaRegrasCentral("TGFTAG", finder, codUsuarioLogado);
		}
	}

}
