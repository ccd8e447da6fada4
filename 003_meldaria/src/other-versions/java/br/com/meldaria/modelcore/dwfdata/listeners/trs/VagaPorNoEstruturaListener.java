/*
 * Stamps every inserted or updated record with the logged-in user from JapeSessionContext in
 * CODUSU and the current time in DHALTER, failing with IllegalArgumentException when no
 * "usuario_logado" is set.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.trs;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class VagaPorNoEstruturaListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO nodeVO = (DynamicVO) event.getVo();
		this.setDefaultPropert(nodeVO);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO nodeVO = (DynamicVO) event.getVo();
		this.setDefaultPropert(nodeVO);
		// Reevaluation is requested because CODUSU and DHALTER were set here on top of the user's
		// changes.
		event.getModifingFields().setReavaliate(true);
	}

	private void setDefaultPropert(DynamicVO vo) {
		// The session property is cast to BigDecimal before the null check, so only its absence
		// triggers the message below.
		BigDecimal codUsuLog = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");

		if (codUsuLog == null) {
			throw new IllegalArgumentException("Usuário logado não definido!");
		}

		vo.setProperty("CODUSU", codUsuLog);
		vo.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
	}
}
