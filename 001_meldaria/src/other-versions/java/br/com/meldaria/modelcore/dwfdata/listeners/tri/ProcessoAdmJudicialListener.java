/*
 * Blocks an update that changes a process's DTINIVALIDADE or DTFIMVALIDADE when the query in
 * queValidaData.sql, loaded as a resource beside this class, returns any row. The query is bound
 * with the process number and the new validity period. Its text decides what counts as a conflict,
 * and any returned row raises the registered error CORE_E04540. Validation opens a session on the
 * event's JDBC wrapper and releases the statement, the result set and the session in finally,
 * whether or not it throws.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tri;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.sql.ResultSet;
import java.sql.Timestamp;

public class ProcessoAdmJudicialListener extends PersistenceEventAdapter {

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO processoVO = (DynamicVO) event.getVo();
		ModifingFields modFields = event.getModifingFields();
		
		// Updates that leave both period fields untouched skip the query entirely.
		if(modFields.isModifingAny("DTINIVALIDADE,DTFIMVALIDADE")) {
			validarCamposData(event, processoVO);
		}
	}

	private void validarCamposData(PersistenceEvent event, DynamicVO processoVO) throws Exception {
		JdbcWrapper jdbc = null;	
		NativeSql sqlInfoSuspensao = null;
		ResultSet rsetInfoSuspensao = null;	
		
		try {
			jdbc = event.getJdbcWrapper();
			jdbc.openSession();
			
			sqlInfoSuspensao = new NativeSql(jdbc);
			sqlInfoSuspensao.loadSql(this.getClass(), "queValidaData.sql");
			
			sqlInfoSuspensao.setNamedParameter("NUPROCESSO", processoVO.asBigDecimal("NUPROCESSO"));
			sqlInfoSuspensao.setNamedParameter("DTINIVALIDADE", processoVO.asTimestamp("DTINIVALIDADE"));
			// A null end of validity is bound as the current time, so an open-ended period is
			// checked up to now.
			sqlInfoSuspensao.setNamedParameter("DTFIMVALIDADE", processoVO.asTimestamp("DTFIMVALIDADE") == null 
					? TimeUtils.getNow()
							: processoVO.asTimestamp("DTFIMVALIDADE"));
		
			rsetInfoSuspensao = sqlInfoSuspensao.executeQuery();
			
			// Only existence matters: a single row is enough to abort the update, and no column of
			// it is read.
			if(rsetInfoSuspensao.next()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04540",
						new Exception("Existem campos de data nas Informações de Suspensão de Exigibilidade de Tributos: \"Data Decisão\", \"Data Início Vigor\" ou \"Data Fim Vigor\" que estão fora do período de validade do processo. Verifique!"));
			}
		} finally {
			// Cleanup also runs when the error above is thrown, freeing the statement and the
			// result set before closing the session opened at the start.
			NativeSql.releaseResources(sqlInfoSuspensao);
			JdbcUtils.closeResultSet(rsetInfoSuspensao);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	
	private boolean isDataForaIntervaloProcesso(Timestamp dateParaValidar, Timestamp dtIniValidade, Timestamp dtFimValidade) throws Exception {
		boolean isDataForaIntervaloProcesso = false;
		if(dateParaValidar != null) {
			isDataForaIntervaloProcesso = TimeUtils.compareOnlyDates(dateParaValidar, dtIniValidade) < 0 || 
					TimeUtils.compareOnlyDates(dateParaValidar, dtFimValidade) > 0;
		}
		return isDataForaIntervaloProcesso;
	}
}
