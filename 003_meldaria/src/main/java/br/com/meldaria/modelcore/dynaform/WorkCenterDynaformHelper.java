/*
 * Supplies a toolbar only when the main entity is HistoricoWorkCenterAtividade, turning off the
 * personalized filter and the add, save, remove, cancel, attachment and copy buttons. For any
 * other name it returns null. The name comes from setMainEntityName, which must run before
 * getToolBarManager.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.DynaformToolBarManager;

public class WorkCenterDynaformHelper extends DynaformHelperAdapter {

    private String entityName;

    @Override
    public DynaformToolBarManager getToolBarManager() throws Exception {
        DynaformToolBarManager toolBar = new DynaformToolBarManager();

        if ("HistoricoWorkCenterAtividade".equals(entityName)) {
            // Configura barra de ferramentas para a grade
            toolBar.setUsePersonalizedFilter(false);
            toolBar.setUseDBNavAddButton(false);
            toolBar.setUseDBNavSaveButton(false);
            toolBar.setUseDBNavRemoveButton(false);
            toolBar.setUseDBNavCancelButton(false);
            toolBar.setUseDBNavAttachmentButton(false);
            toolBar.setUseDBNavCopyButton(false);
            return toolBar;
        }
        // Reached for every other entity name, including when setMainEntityName was never called.
        return null;
    }

    @Override
    public void setMainEntityName(String mainEntityName) {
        this.entityName = mainEntityName;
    }
}
