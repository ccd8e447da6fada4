/*
 * Blocks structural edits to a budget accounting configuration once goals exist for it or its
 * planning has started. beforeUpdate first checks whether any structural field changed. The &&
 * short-circuits, so the two database lookups run only in that case.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;

import java.sql.ResultSet;

public class ConfigContOrcamentarioContabilListener extends PersistenceEventAdapter {
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modFields = event.getModifingFields();
		DynamicVO configVO = (DynamicVO)event.getVo();
		
		// The check fires only when at least one listed field is modified and the configuration
		// already has goals or started planning.
		if (modFields.isModifingAny("CRPART,CTACTBPART,GRUCTACTBPART,PERIODIC,PROJPART,PROJPART,EMPPART") 
				&& temMetasOuPlajamentoIniciado(configVO.asInt("CODCCO"))) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E00999", new Exception("Não é possível alterar a estrutura de uma configuração que já tenha sido iniciado o planejamento."));
		}	
	}
	
	/**
	 * Returns true if TCBMET has at least one goal row for the code, or if any TGFPMO row's CHAVE
	 * starts with the planning prefix followed by #code#. For code 12, the pattern ends in
	 * '#12#%', and the closing # keeps code 120 from matching.
	 */
	private boolean temMetasOuPlajamentoIniciado(int codigo) throws Exception{
		boolean result = false;
		JdbcWrapper jdbc = null;
		ResultSet rsQueMetas = null;
		ResultSet rsQuePlanejamentoIniciado = null;
		
		try{
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql queMetas = new NativeSql(jdbc);
			
			queMetas.appendSql("SELECT COUNT(CODCCO) AS QTD FROM TCBMET WHERE CODCCO = :CODCCO");
			queMetas.setNamedParameter("CODCCO", codigo);
			
			rsQueMetas = queMetas.executeQuery();
			
			// COUNT yields one row. The next() guard leaves the result false if no row comes back.
			result = rsQueMetas.next() 
					&& rsQueMetas.getInt("QTD") > 0;
			
			NativeSql quePlanejamentoIniciado = new NativeSql(jdbc);
			
			quePlanejamentoIniciado.appendSql("SELECT * FROM TGFPMO WHERE CHAVE LIKE 'br.com.meldaria.PlanejamentoOrcamentarioContabil#");
			quePlanejamentoIniciado.appendSql(String.valueOf(codigo));
			quePlanejamentoIniciado.appendSql("#%'");
			
			rsQuePlanejamentoIniciado = quePlanejamentoIniciado.executeQuery();
			// The planning query runs even when goals were already found, and a single matching
			// row is enough to make the result true.
			if (rsQuePlanejamentoIniciado.next()){
				result = true;
			}
			
		}finally{
			// Both result sets and the session are closed in finally, so they are released even
			// when a query throws.
			JdbcUtils.closeResultSet(rsQueMetas);
			JdbcUtils.closeResultSet(rsQuePlanejamentoIniciado);
			JdbcWrapper.closeSession(jdbc);
		}
		
		return result;
	}
}
