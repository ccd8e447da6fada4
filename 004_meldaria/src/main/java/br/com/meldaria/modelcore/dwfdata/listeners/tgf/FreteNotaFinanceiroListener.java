/*
 * Before a freight-to-financial link row is inserted and after one is deleted, recalculates the
 * proportional freight of the financial record named by the row's NUFIN. Both events share one
 * helper. It only builds the calculator when CalculoFreteProporcional reports a tax item for that
 * NUFIN.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.CalculoFreteProporcional;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class FreteNotaFinanceiroListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO freteFinanceiroNotaVO = (DynamicVO) event.getVo();
		calcularFreteProporcional(freteFinanceiroNotaVO, event);
	}

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		DynamicVO freteFinanceiroNotaVO = (DynamicVO) event.getVo();
		calcularFreteProporcional(freteFinanceiroNotaVO, event);
	}

	/**
	 * The event's own JdbcWrapper goes to the calculator together with the DWF facade and NUFIN.
	 * When existeImpostoItemFinanceiro returns false, nothing is recalculated.
	 */
	private void calcularFreteProporcional(DynamicVO freteFinanceiroNotaVO, PersistenceEvent event) throws Exception {
		if (CalculoFreteProporcional.existeImpostoItemFinanceiro(freteFinanceiroNotaVO.asBigDecimal("NUFIN"))) {
			CalculoFreteProporcional calculoFreteProporcional = new CalculoFreteProporcional(EntityFacadeFactory.getDWFFacade(), freteFinanceiroNotaVO.asBigDecimal("NUFIN"), event.getJdbcWrapper());

			calculoFreteProporcional.calcularProporcao();
		}
	}
}
