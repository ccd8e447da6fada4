/*
 * Maintains printer records. It stamps a status time on insert, keeps STATUS in step with the
 * ATIVO flag on update, and refuses a delete while TSIJPR still holds jobs for the printer's
 * PRINTERURI.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;

public class ImpressoraListener extends PersistenceEventAdapter {
	
	private static final long serialVersionUID = 3401120099811924416L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO roteamentoVO = (DynamicVO) event.getVo();
		// DHSTATUS is set only here, so later STATUS changes made in beforeUpdate leave it
		// unchanged.
		roteamentoVO.setProperty("DHSTATUS",new Timestamp(new Date().getTime()));
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO printerVO = (DynamicVO) event.getVo();
		Boolean ativo = printerVO.asBoolean("ATIVO");
		// Deactivating forces STATUS to Inativa. An active printer whose STATUS is still Inativa
		// becomes Reativada, and any other status is left alone. setReavaliate is called because
		// STATUS was changed inside the listener.
		if(!ativo){
			printerVO.setProperty("STATUS", "Inativa");
			event.getModifingFields().setReavaliate(true);
		}else{
			String status = printerVO.asString("STATUS");
			if("Inativa".equals(status)){
				printerVO.setProperty("STATUS", "Reativada");
				event.getModifingFields().setReavaliate(true);
			}
		}
	}
	
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO printerVO = (DynamicVO) event.getVo();
		
		NativeSql sql = new NativeSql(event.getJdbcWrapper());
		sql.appendSql("SELECT COUNT(*)");
		sql.appendSql(" FROM TSIJPR");
		sql.appendSql(" WHERE");
		sql.appendSql(" PRINTERURI = ?");
		sql.addParameter(printerVO.asString("PRINTERURI"));
		
		ResultSet rs = sql.executeQuery();
		int qtJobs = 0;
		// COUNT(*) returns one row. For example, a count of 3 rejects the delete with a message
		// citing 3 trabalho(s).
		if(rs.next()){
			qtJobs = rs.getInt(1);
		}
		if(qtJobs > 0)
			throw SKError.registry(TSLevel.ERROR, "CORE_E03219", new Exception("Não é possivel excluir esta impressora, pois ela ainda possui " + qtJobs + " trabalho(s) de impressão."));
	}
}
