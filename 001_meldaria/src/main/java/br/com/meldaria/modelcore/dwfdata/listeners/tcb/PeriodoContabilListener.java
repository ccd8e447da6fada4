/*
 * Prevents overlapping accounting periods for one company. Before an insert, or an update to
 * either boundary date, it queries TCBPCT for other periods of the same CODEMP whose range
 * contains the new start or end date. Matches are listed by number in the error, which is
 * registered with SKError and thrown.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcb;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.listeners.HierarquiaListener;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;

import java.sql.ResultSet;

public class PeriodoContabilListener extends HierarquiaListener {
	
	private static final long serialVersionUID = 577185839148366613L;
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		this.validarDatas(event);		
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modifing = event.getModifingFields();
		
		// Updates that leave both dates unchanged skip the query.
		if (modifing.isModifingAny("INICIOPERIODO,FIMPERIODO")) {
			this.validarDatas(event);	
		}
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		
	}
	
	private void validarDatas(PersistenceEvent event) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql sqlPeriodoContabil = null;
		ResultSet rsetPeriodoContabil = null;
		DynamicVO periodoContabilVO = (DynamicVO) event.getVo();
		
		try {
			// The connection comes from the facade rather than the event and is closed in the
			// finally block, even when the overlap error is thrown.
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			sqlPeriodoContabil = new NativeSql(jdbc);
			
			// Períodos da mesma empresa que contêm a data de início ou a de fim informadas
			sqlPeriodoContabil.appendSql(" SELECT NUPERIODOCTB FROM TCBPCT PCT");
			sqlPeriodoContabil.appendSql(" \t\tWHERE PCT.CODEMP = :CODEMP ");
			sqlPeriodoContabil.appendSql(" \t\tAND ((:INICIOPERIODO BETWEEN PCT.INICIOPERIODO AND PCT.FIMPERIODO)");
			sqlPeriodoContabil.appendSql(" \t\t \t  OR  (:FIMPERIODO BETWEEN PCT.INICIOPERIODO AND PCT.FIMPERIODO))");
			
			sqlPeriodoContabil.setNamedParameter("CODEMP",periodoContabilVO.asInt("CODEMP"));
			sqlPeriodoContabil.setNamedParameter("INICIOPERIODO", periodoContabilVO.asTimestamp("INICIOPERIODO"));
			sqlPeriodoContabil.setNamedParameter("FIMPERIODO", periodoContabilVO.asTimestamp("FIMPERIODO"));

			// A nonzero NUPERIODOCTB excludes the record's own row, so an update is not reported
			// as overlapping the range it already holds.
			if (periodoContabilVO.asInt("NUPERIODOCTB") != 0) {
				sqlPeriodoContabil.appendSql(" \t\tAND PCT.NUPERIODOCTB <> :NUPERIODOCTB ");
				sqlPeriodoContabil.setNamedParameter("NUPERIODOCTB", periodoContabilVO.asInt("NUPERIODOCTB"));
			}
			
			rsetPeriodoContabil = sqlPeriodoContabil.executeQuery();
			boolean periodExistsWithEqualsDate = false;
			StringBuilder msg = new StringBuilder("As datas in\u00edcio e fim j\u00e1 existem entre o(s) seguinte(s) per\u00edodo(s) cont\u00e1beis:\n");
			
			while(rsetPeriodoContabil.next()) {
				// Each match adds its number in quotes followed by a comma.
				msg.append("'" + rsetPeriodoContabil.getInt("NUPERIODOCTB") + "',");
				periodExistsWithEqualsDate = true;
			}
			 
			if (periodExistsWithEqualsDate) {
				// The last character, the trailing comma, is replaced by a period: matches 3 and 7
				// end the message with '3','7'.
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04345",
						new Exception(msg.substring(0, msg.length() - 1).toString() + "."));
			}
		} finally {
			JdbcUtils.closeResultSet(rsetPeriodoContabil);
			JdbcWrapper.closeSession(jdbc);
		}
	}

}
