/*
 * Rejects insert or update of a row whose receipt-side and expense-side fields match for any of
 * three pairs: operation type, bank-entry history code or internal bank account. Both hooks run
 * the same three checks in the same order and throw on the first matching pair. Only the
 * registered error codes differ: CORE_E03495 to CORE_E03497 on insert, CORE_E03498 to CORE_E03500
 * on update.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class FaturamentoCruzadoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// BigDecimal.equals also compares scale, so values such as 5 and 5.00 count as different
		// and pass this check.
		if (vo.asBigDecimal("CODTIPOPERREC").equals(vo.asBigDecimal("CODTIPOPERDESP"))) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E03495",
					new Exception("TOPs p/Baixa devem ser diferentes."));
		}
		if (vo.asBigDecimal("CODLANCREC").equals(vo.asBigDecimal("CODLANCDESP"))) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E03496",
					new Exception("Cód.Hist.Lancto Bancário devem ser diferentes."));
		}
		if (vo.asBigDecimal("CODCTABCOINTREC").equals(vo.asBigDecimal("CODCTABCOINTDESP"))) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E03497",
					new Exception("Contas Bancárias devem ser diferentes."));
		}

	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// This runs on every update, whatever fields changed, because no getModifingFields test
		// narrows it.
		if (vo.asBigDecimal("CODTIPOPERREC").equals(vo.asBigDecimal("CODTIPOPERDESP"))) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E03498",
					new Exception("TOPs p/Baixa devem ser diferentes."));
		}
		if (vo.asBigDecimal("CODLANCREC").equals(vo.asBigDecimal("CODLANCDESP"))) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E03499",
					new Exception("Cód.Hist.Lancto Bancário devem ser diferentes."));
		}
		if (vo.asBigDecimal("CODCTABCOINTREC").equals(vo.asBigDecimal("CODCTABCOINTDESP"))) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E03500",
					new Exception("Contas Bancárias devem ser diferentes."));
		}

	}
}
