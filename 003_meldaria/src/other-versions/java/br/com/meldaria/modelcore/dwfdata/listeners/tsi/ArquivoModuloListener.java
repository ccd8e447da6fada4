/*
 * Keeps custom-module file rows consistent with the module cache and with scheduled actions.
 * Before an insert, DESCRICAO is normalised. After an insert, update or delete, the module named
 * by CODMODULO is invalidated in CustomModuleLoader, and after an update or delete its linked
 * scheduled actions are updated. A delete is refused while any scheduled action refers to the
 * module.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.acaoagendada.ScheduledActionsUtils;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.custommodule.CustomModuleLoader;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;

public class ArquivoModuloListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 2020711247782530304L;

	@Override
	public void afterInsert(PersistenceEvent pe) throws Exception {
		CustomModuleLoader.invalidateModule(((DynamicVO) pe.getVo()).asBigDecimal("CODMODULO"));
	}

	@Override
	public void beforeInsert(PersistenceEvent pe) throws Exception {

		DynamicVO vo = (DynamicVO) pe.getVo();
		
		String descriptionValue = vo.asString("DESCRICAO");
		// A null description is left as it is and skips every replacement.
		if (descriptionValue == null)
			return;

		StringBuffer buf = new StringBuffer(descriptionValue);

		StringUtils.replaceAccentuatedChars(buf);

		StringUtils.replaceString("º", "o", buf, true);
		StringUtils.replaceString("ª", "a", buf, true);
		// Accents are replaced first, then º and ª are replaced, spaces become underscores and %
		// is dropped. For example, "Modulo 2º 10%" becomes "Modulo_2o_10".
		StringUtils.replaceString(" ", "_", buf, true);
		StringUtils.replaceString("%", "", buf, true);

		vo.setProperty("DESCRICAO", buf.toString());

	}

	@Override
	public void afterUpdate(PersistenceEvent pe) throws Exception {

		BigDecimal codModulo = ((DynamicVO) pe.getVo()).asBigDecimal("CODMODULO");

		CustomModuleLoader.invalidateModule(codModulo);

		updateScheduledActionsIfNeeded(codModulo);

	}

	@Override
	public void beforeDelete(PersistenceEvent pe) throws Exception {

		BigDecimal codModulo = ((DynamicVO) pe.getVo()).asBigDecimal("CODMODULO");

		Collection<?> actions = ScheduledActionsUtils.moduleHasActions(codModulo);

		// Throwing here stops the delete before the row is removed, so the row stays while actions
		// still refer to it.
		if (actions != null && !actions.isEmpty()) {
			throw new Exception("Não é possível excluir pois existem ações agendadas vinculadas a esse módulo");
		}

	}

	@Override
	public void afterDelete(PersistenceEvent pe) throws Exception {

		BigDecimal codModulo = ((DynamicVO) pe.getVo()).asBigDecimal("CODMODULO");

		CustomModuleLoader.invalidateModule(codModulo);

		updateScheduledActionsIfNeeded(codModulo);

	}

	/**
	 * Atualiza as ações agendadas vinculadas ao módulo, se houver
	 * 
	 * @param codModulo
	 */
	private void updateScheduledActionsIfNeeded(BigDecimal codModulo) throws Exception {

		Collection<?> actions = ScheduledActionsUtils.moduleHasActions(codModulo);

		// A null or empty result means no linked actions, and nothing is updated.
		if (actions != null && !actions.isEmpty()) {

			ScheduledActionsUtils.updateScheduledActionsByModule(codModulo, actions);

		}

	}
}
