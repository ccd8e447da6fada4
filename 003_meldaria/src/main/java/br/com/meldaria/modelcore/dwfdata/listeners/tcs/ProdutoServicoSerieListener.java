/*
 * Stamps audit data on a record before it is saved. Inserts get the logged-in user's code in
 * CODUSU and the current time in DTALTER, while updates refresh only DTALTER.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcs;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class ProdutoServicoSerieListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		BigDecimal codUsu = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");
		vo.setProperty("CODUSU", codUsu);
		vo.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
		
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modifingFields = event.getModifingFields();
		DynamicVO vo = (DynamicVO) event.getVo();
		
		vo.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
		// Set after DTALTER is written, so the reevaluation this flag requests takes in the new
		// timestamp.
		modifingFields.setReavaliate(true);
	
	}
	
}
