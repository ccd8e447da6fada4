/*
 * Stops the status of an occurrence release from being changed once the task item it points to is
 * finished. Before an update that changes SITUACAO, it looks up the task item in TGWITT using the
 * release's NUTAREFA and SEQTAREFA. If that item's status is 'F' or 'C', it registers error
 * CORE_E03814 with a localized message and throws it, so the exception propagates out of the
 * update.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgw;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;

import java.sql.ResultSet;

/**
 * Listener para executar validações na manipulação das liberações de ocorrências.
 */
public class LiberacaoOcorrenciaListener extends PersistenceEventAdapter {

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO libOcoVO = (DynamicVO) event.getVo();
		// Only status changes are checked; updates to other fields run no query.
		if (event.getModifingFields().isModifing("SITUACAO")) {
			NativeSql queTarefaFinalizada = new NativeSql(event.getJdbcWrapper());
			queTarefaFinalizada.appendSql("SELECT 1 FROM TGWITT WHERE NUTAREFA = :NUTAREFA AND SEQUENCIA = :SEQUENCIA AND SITUACAO IN ('F','C')");
			queTarefaFinalizada.setNamedParameter("NUTAREFA", libOcoVO.asBigDecimal("NUTAREFA"));
			// The release keeps the task item's sequence in SEQTAREFA, which is matched against
			// SEQUENCIA in TGWITT.
			queTarefaFinalizada.setNamedParameter("SEQUENCIA", libOcoVO.asBigDecimal("SEQTAREFA"));
			ResultSet rset = null;
			try {
				rset = queTarefaFinalizada.executeQuery();
				if (rset.next()) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03814", new Exception(
							I18nServerSideBundle.getString("msgSolicitacaoFinalizada", LiberacaoOcorrenciaListener.class)
							));
				}
			} finally {
				// Closing in finally also covers the path where the error is thrown inside the
				// try.
				JdbcUtils.closeResultSet(rset);
			}
		}
	}
}
