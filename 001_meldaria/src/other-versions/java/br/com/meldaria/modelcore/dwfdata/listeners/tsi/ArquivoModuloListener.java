/*
 * Keeps custom-module files consistent with the module cache and with scheduled actions. Every
 * insert, update or delete of a file invalidates the cached module by CODMODULO. Updates and
 * deletes also refresh the scheduled actions bound to that module, and a delete is refused while
 * such actions exist. Before insert, the description is normalized: accented characters and
 * ordinal signs are replaced, spaces become underscores and percent signs are dropped.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.acaoagendada.ScheduledActionsUtils;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.custommodule.CustomModuleLoader;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;

public class ArquivoModuloListener extends PersistenceEventAdapter {

    private static final long serialVersionUID = 2020711247782530304L;

    @Override
    public void afterInsert(PersistenceEvent event) throws Exception {
        // limpa do cache o modulo que teve o arquivo alterado
        CustomModuleLoader.invalidateModule(((DynamicVO) event.getVo()).asBigDecimal("CODMODULO"));
    }

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        String descriptionValue = vo.asString("DESCRICAO");
        // A null description is left as it is.
        if (descriptionValue != null) {

            StringBuffer buf = new StringBuffer(descriptionValue);

            StringUtils.replaceAccentuatedChars(buf);

            StringUtils.replaceString("º", "o", buf, true);
            StringUtils.replaceString("ª", "a", buf, true);

            // For example, a description of Taxa 10% is stored as Taxa_10.
            StringUtils.replaceString(" ", "_", buf, true);
            StringUtils.replaceString("%", "", buf, true);

            vo.setProperty("DESCRICAO", buf.toString());
        }
    }

    @Override
    public void afterUpdate(PersistenceEvent event) throws Exception {

        BigDecimal codModulo = ((DynamicVO) event.getVo()).asBigDecimal("CODMODULO");

        // limpa do cache o modulo que teve o arquivo alterado
        CustomModuleLoader.invalidateModule(codModulo);

        // Invalidation runs first, then the scheduled-action update, both after the change has
        // been stored.
        updateScheduledActionsIfNeeded(codModulo);

    }

    public void beforeDelete(PersistenceEvent event) throws Exception {

        BigDecimal codModulo = ((DynamicVO) event.getVo()).asBigDecimal("CODMODULO");

        // The delete is blocked when moduleHasActions returns a non-empty collection; a null
        // result counts as no actions.
        Collection<?> actions = ScheduledActionsUtils.moduleHasActions(codModulo);
        if (actions != null && !actions.isEmpty())
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04515",
                    new Exception("Não é possível excluir pois existem ações agendadas vinculadas a esse módulo"));
    }

    @Override
    public void afterDelete(PersistenceEvent event) throws Exception {
        BigDecimal codModulo = ((DynamicVO) event.getVo()).asBigDecimal("CODMODULO");

        // limpa do cache o modulo que teve o arquivo alterado
        CustomModuleLoader.invalidateModule(codModulo);

        // The same lookup runs again after the delete, and actions are updated only when it still
        // returns some.
        updateScheduledActionsIfNeeded(codModulo);

    }

    /**
     * Reads the actions once and passes that same collection to updateScheduledActionsByModule, so
     * the update works on exactly the set just found.
     */
    private void updateScheduledActionsIfNeeded(BigDecimal codModulo) throws Exception {
        Collection<?> actions = ScheduledActionsUtils.moduleHasActions(codModulo);
        if (actions != null && !actions.isEmpty())
            ScheduledActionsUtils.updateScheduledActionsByModule(codModulo, actions);
    }
}
