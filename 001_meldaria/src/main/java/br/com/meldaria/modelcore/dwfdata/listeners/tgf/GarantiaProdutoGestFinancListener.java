/*
 * Before insert and before update, rejects a guarantee whose minimum value is above its maximum,
 * with a different error code for each operation.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class GarantiaProdutoGestFinancListener extends PersistenceEventAdapter {

	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		// A zero or null VLRMAX means there is no upper limit, and the check is skipped. Both
		// values are compared as int, so fractions are cut off: VLRMIN 10.7 against VLRMAX 10.2
		// compares 10 with 10 and passes.
		if ((vo.asBigDecimalOrZero("VLRMAX").intValue() != 0)
				&& (vo.asBigDecimalOrZero("VLRMIN").intValue() > vo.asBigDecimalOrZero("VLRMAX").intValue())) {
			throw ((PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02018",
					new PersistenceException(
							"\"Valor Máximo\" deve ser maior ou igual ao \"Valor Mínimo\".")));
		}
	}

	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		if ((vo.asBigDecimalOrZero("VLRMAX").intValue() != 0)
				&& (vo.asBigDecimalOrZero("VLRMIN").intValue() > vo.asBigDecimalOrZero("VLRMAX").intValue())) {
			// Same rule as beforeUpdate, reported as CORE_E02019.
			throw ((PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02019",
					new PersistenceException(
							"\"Valor Máximo\" deve ser maior ou igual ao \"Valor Mínimo\".")));
		}
	}

}
