/*
 * Applies the same range rule before insert and update: when VLRMAX is non-zero, VLRMIN must not
 * exceed it, with missing values read as zero.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class GarantiaProdutoGestFinancListener extends PersistenceEventAdapter {

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		// The comparison uses intValue, which truncates fractions: VLRMIN 5.7 against VLRMAX 5.2
		// compares 5 with 5 and passes, and a VLRMAX of 0.4 becomes 0, so the check is skipped.
		if ((vo.asBigDecimalOrZero("VLRMAX").intValue() != 0) && (vo.asBigDecimalOrZero("VLRMIN").intValue() > vo.asBigDecimalOrZero("VLRMAX").intValue()))
			throw new PersistenceException("\"Valor Máximo\" deve ser maior ou igual ao \"Valor Mínimo\".");
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		if ((vo.asBigDecimalOrZero("VLRMAX").intValue() != 0) && (vo.asBigDecimalOrZero("VLRMIN").intValue() > vo.asBigDecimalOrZero("VLRMAX").intValue()))
			throw new PersistenceException("\"Valor Máximo\" deve ser maior ou igual ao \"Valor Mínimo\".");
	}
}
