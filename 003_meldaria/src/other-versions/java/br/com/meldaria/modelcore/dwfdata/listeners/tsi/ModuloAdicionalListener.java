/*
 * After a module record is deleted, looks up the scheduled actions tied to its CODMODULO and stops
 * them as a group. A null or empty result from the lookup means there is nothing to stop, so the
 * listener does nothing.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.acaoagendada.ScheduledActionsUtils;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.util.Collection;

public class ModuloAdicionalListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = -7810117335615286942L;

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		BigDecimal codModulo = ((DynamicVO) event.getVo()).asBigDecimal("CODMODULO");

		Collection<?> actions = ScheduledActionsUtils.moduleHasActions(codModulo);

		if ((actions != null) && (!actions.isEmpty())) {
			ScheduledActionsUtils.stopActionsByModule(actions);
		}
	}
}
