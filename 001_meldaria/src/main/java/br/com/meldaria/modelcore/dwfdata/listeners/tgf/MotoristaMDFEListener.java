/*
 * Caps the number of drivers per manifest trip. Before a driver row is inserted, it counts the
 * TGFMME rows with the same NUVIAG and rejects the insert with CORE_E03418 once ten exist. It
 * opens its own JapeSession and JDBC session for the query, and the finally block closes both
 * however the check ends.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.sql.ResultSet;

public class MotoristaMDFEListener extends PersistenceEventAdapter{

	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        
        try {
        	hnd = JapeSession.open();
        	EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    		jdbc = dwfEntityFacade.getJdbcWrapper();
    		jdbc.openSession();
    		
    		NativeSql sqlMotorista = new NativeSql(jdbc);
    		
    		// COUNT without grouping returns one row, so the next() guard only protects the read.
    		sqlMotorista.appendSql(" SELECT COUNT(CODPARC) AS QTDMOT ");
    		sqlMotorista.appendSql(" FROM TGFMME ");
    		sqlMotorista.appendSql(" WHERE NUVIAG = :NUVIAG ");
    		sqlMotorista.cleanParameters();
    		sqlMotorista.setNamedParameter("NUVIAG", vo.asBigDecimal("NUVIAG"));
    		
    		// The count is taken before the new row exists. Nine existing drivers let the tenth
    		// in, while ten block the eleventh.
    		ResultSet rsMotorista = sqlMotorista.executeQuery();
    		
    		// Impede a inclusão de mais motoristas quando a viagem do manifesto já possui 10
    		if(rsMotorista.next()) {
    			if(rsMotorista.getInt("QTDMOT") >= 10) {
    				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03418", new Exception(
    						  "SÃ³ sÃ£o permitidos atÃ© 10 motoristas no MDF-e."));
    			}
    		} 
    		rsMotorista.close();
    		
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
		
	}
	
}
