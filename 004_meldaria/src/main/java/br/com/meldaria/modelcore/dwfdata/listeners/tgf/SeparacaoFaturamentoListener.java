/*
 * Rejects a billing-separation record whose CRITERIOSEP text cannot run as an SQL condition on
 * TGFITE, checking it before both insert and update.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class SeparacaoFaturamentoListener extends PersistenceEventAdapter {
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO)event.getVo();
		validarCriterio(vo);
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO)event.getVo();
		validarCriterio(vo);
	}
	
	private void validarCriterio(DynamicVO vo) throws Exception {
		
		JdbcWrapper jdbc = null;
		NativeSql queVal = null;
		
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			
			queVal = new NativeSql(jdbc);
			// 1 = 0 makes the query return no rows, so running it only shows that the criterion
			// parses and uses valid columns: CODPROD > 10 runs, while a misspelled column fails.
			queVal.appendSql("SELECT 1 FROM TGFITE WHERE 1 = 0 AND ");
			queVal.appendSql("(").appendSql(vo.asString("CRITERIOSEP")).appendSql(")");
			
			try {
				queVal.executeQuery();
			} catch(Exception e) {
				e.printStackTrace();
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06441", 
						new Exception("Critério para separação de itens inválido."));
			}
		} finally {
			NativeSql.releaseResources(queVal);
			JdbcWrapper.closeSession(jdbc);
		}
		
	}
}
