/*
 * Rejects a cross-billing record whose receiving and paying sides share the same operation type,
 * bank history code or bank account. The three comparisons run in that order and stop at the first
 * match. Insert and update run identical checks on the full record, regardless of which fields
 * changed.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class FaturamentoCruzadoListener extends PersistenceEventAdapter{
	
	@Override public void beforeInsert(PersistenceEvent persistenceEvent) throws Exception {
		DynamicVO vo = (DynamicVO) persistenceEvent.getVo();
		
		// BigDecimal.equals also compares scale, so 1 and 1.0 count as different values here.
		if (vo.asBigDecimal("CODTIPOPERREC").equals(vo.asBigDecimal("CODTIPOPERDESP")))
			throw new Exception("TOPs p/Baixa devem ser diferentes.");
		if (vo.asBigDecimal("CODLANCREC").equals(vo.asBigDecimal("CODLANCDESP")))
			throw new Exception("Cód.Hist.Lancto Bancário devem ser diferentes.");
		if (vo.asBigDecimal("CODCTABCOINTREC").equals(vo.asBigDecimal("CODCTABCOINTDESP")))
			throw new Exception("Contas Bancárias devem ser diferentes.");
	}
	
	@Override public void beforeUpdate(PersistenceEvent persistenceEvent) throws Exception {
		DynamicVO vo = (DynamicVO) persistenceEvent.getVo();
		
		if (vo.asBigDecimal("CODTIPOPERREC").equals(vo.asBigDecimal("CODTIPOPERDESP")))
			throw new Exception("TOPs p/Baixa devem ser diferentes.");
		if (vo.asBigDecimal("CODLANCREC").equals(vo.asBigDecimal("CODLANCDESP")))
			throw new Exception("Cód.Hist.Lancto Bancário devem ser diferentes.");
		if (vo.asBigDecimal("CODCTABCOINTREC").equals(vo.asBigDecimal("CODCTABCOINTDESP")))
			throw new Exception("Contas Bancárias devem ser diferentes.");
	}

}
