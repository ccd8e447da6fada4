/*
 * Blocks a change to the SITUACAO of an occurrence release when its task item in TGWITT, matched
 * by NUTAREFA and SEQTAREFA, has situation F or C, and throws a localized message in that case.
 * Updates that do not change SITUACAO are not checked.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgw;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

import com.meldaria.util.JdbcUtils;

import java.sql.ResultSet;

public class LiberacaoOcorrenciaListener extends PersistenceEventAdapter {
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO libOcoVO = (DynamicVO) event.getVo();
		
		if (event.getModifingFields().isModifing("SITUACAO")){
			NativeSql queTarefaFinalizada = new NativeSql(event.getJdbcWrapper());
			queTarefaFinalizada.appendSql("SELECT 1 FROM TGWITT WHERE NUTAREFA = :NUTAREFA AND SEQUENCIA = :SEQUENCIA AND SITUACAO IN ('F','C')" ); 
			
			queTarefaFinalizada.setNamedParameter("NUTAREFA", libOcoVO.asBigDecimal("NUTAREFA"));
			// The release keeps the item's sequence in SEQTAREFA, which is matched against
			// TGWITT.SEQUENCIA.
			queTarefaFinalizada.setNamedParameter("SEQUENCIA", libOcoVO.asBigDecimal("SEQTAREFA"));
			
			ResultSet rset = null;
			
			try{
				rset = queTarefaFinalizada.executeQuery();
				// A single matching row is enough to reject the whole update.
				if (rset.next()) {
					throw new Exception(I18nServerSideBundle.getString("msgSolicitacaoFinalizada", LiberacaoOcorrenciaListener.class));
				}
			} finally{
				JdbcUtils.closeResultSet(rset);
			}
		}
	}
	
}
