/*
 * Stops a contract's additional installment from being deleted while TCSPIT rows still point at
 * it. The check runs before each delete and raises a registered error.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcs;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public class ParcelaAdicionalListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO parcelaAdicionalVO = (DynamicVO) event.getVo();
		BigDecimal numContrato = parcelaAdicionalVO.asBigDecimalOrZero("NUMCONTRATO");
		BigDecimal sequencia = parcelaAdicionalVO.asBigDecimalOrZero("SEQUENCIA");
		
		// Missing keys are read as zero. A row without a positive NUMCONTRATO and SEQUENCIA skips
		// the lookup and is deleted without the check.
		if(numContrato.compareTo(BigDecimalUtil.ZERO_VALUE) > 0
				&& sequencia.compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
			// Selects the constant 1 from any TCSPIT row with the same contract and sequence, only
			// to test whether such a row exists.
			BigDecimal possuiItens = (BigDecimal) NativeSql.getBigDecimal("1",
					"TCSPIT",
					"NUMCONTRATO = ? AND SEQUENCIA = ?", 
					new Object[]{numContrato, sequencia});
			
			// A null result is taken as no linked item. Any match blocks the delete.
			if(possuiItens != null) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E07529", new Exception("Para realizar a exclusão da parcela, primeiro exclua os itens vinculados a ela."));
			}
		}
	}

}
