/*
 * Turns off block generation for a fiscal bookkeeping block whose SEQUENCIA is zero, both on
 * insert and when an update changes SEQUENCIA.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

public class BlocosEscrituracaoFiscalListener extends PersistenceEventAdapter {
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// A null SEQUENCIA does not equal zero, so GERARBLOCO is then left as given.
		if(BigDecimal.ZERO.equals(vo.asBigDecimal("SEQUENCIA"))) {
			vo.setProperty("GERARBLOCO", "N");
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		ModifingFields modFields = event.getModifingFields();
		// Updates that leave SEQUENCIA untouched keep whatever GERARBLOCO value they carry.
		if(modFields.isModifing("SEQUENCIA") && BigDecimal.ZERO.equals(vo.asBigDecimal("SEQUENCIA"))) {
			vo.setProperty("GERARBLOCO", "N");
		}
	}
}
