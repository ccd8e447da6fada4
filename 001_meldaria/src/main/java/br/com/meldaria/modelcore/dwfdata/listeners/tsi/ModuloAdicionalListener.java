/*
 * After a module row is deleted, stops the scheduled actions that ScheduledActionsUtils reports
 * for its CODMODULO. A null or empty result from that lookup means nothing is stopped. Because
 * this runs in afterDelete, actions are stopped only after the deletion itself has gone through.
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
	public void afterDelete(PersistenceEvent ev) throws Exception {
		DynamicVO vo = (DynamicVO) ev.getVo();
		BigDecimal codModulo = vo.asBigDecimal("CODMODULO");
		Collection<?> actions = ScheduledActionsUtils.moduleHasActions(codModulo);
		if (actions != null && !actions.isEmpty()) {
			ScheduledActionsUtils.stopActionsByModule(actions);
		}
	}
}
