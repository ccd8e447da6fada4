/*
 * Stamps CODUSU with the session's usuario_logado and DHALTER with the current time on every
 * insert and update. When the session has no user, it throws CORE_E04059 and the save is aborted.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.trs;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class VagaPorNoEstruturaListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO nodeVO = (DynamicVO)event.getVo();
		setDefaultPropert(nodeVO);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO nodeVO = (DynamicVO)event.getVo();
		setDefaultPropert(nodeVO);
		// Only on update are the modified fields flagged for reevaluation after the two stamps are
		// written.
		event.getModifingFields().setReavaliate(true);
	}

	private void setDefaultPropert(DynamicVO vo) {
		// The session property is cast directly to BigDecimal, so it must hold that type.
		BigDecimal codUsuLog =  (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
		if (codUsuLog == null) {
		  throw SKError.registry(TSLevel.ERROR,"CORE_E04059", new IllegalArgumentException("Usuário logado não definido!"));
		}
		
		vo.setProperty("CODUSU", codUsuLog);
		vo.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
	}
}
