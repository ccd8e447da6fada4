/*
 * Adapts a legacy DynaformBuilderHelper to Html5DynaformBuilderHelper. Most methods forward
 * straight to the wrapped helper. getToolBarManager instead copies the legacy toolbar flags into a
 * new Html5DynaformToolBarManager. Construction rejects a legacy helper whose own class declares a
 * method named visitDataSetElement, so an incompatible helper fails before anything is forwarded.
 */
package br.com.meldaria.modelcore.helper.dynaform;

import br.com.meldaria.modelcore.dynaform.DynaformBuilderHelper;
import br.com.meldaria.modelcore.util.DynaformToolBarManager;

import java.lang.reflect.Method;
import java.util.Collection;

public class Html5DynaformBuilderHelperDelegator implements Html5DynaformBuilderHelper {

    private DynaformBuilderHelper helper;

    public Html5DynaformBuilderHelperDelegator(DynaformBuilderHelper helper) {
        this.helper = helper;
        // The check runs in the constructor, so getHelper in DynaformInitializeHelper throws
        // IllegalStateException instead of returning a wrapper.
        validateMethodDeclaringClass("visitDataSetElement");
    }

    private void validateMethodDeclaringClass(String ... methodNames) throws IllegalStateException {
        
        // getDeclaredMethods covers only the helper's concrete class, not inherited methods, so a
        // visitDataSetElement declared in a superclass passes; any overload with a matching name
        // fails.
        Method[] methods = this.helper.getClass().getDeclaredMethods();
        for (Method method : methods) {
            String methodName = method.getName();
            for (String expectedName : methodNames) {
                if (methodName.equals(expectedName)) {
                    throw new IllegalStateException("Método <b>" + methodName + "</b> está implementado no <b>DynaformBuilderHelper</b>, por isso não é possível continuar usando o helper antigo.\nReimplemente o helper com a nova interface <b>Html5DynaformBuilderHelper</b>.");
                }
            }
        }
    }

    @Override
    public void setMainEntityName(String mainEntityName) {
        this.helper.setMainEntityName(mainEntityName);
    }

    @Override
    public void setResourceID(String resourceID) {
        this.helper.setResourceID(resourceID);
    }

    @Override
    public Collection<String> getIgnoredFields() throws Exception {
        return this.helper.getIgnoredFields();
    }

    @Override
    public Collection<String> getInvisibleFields() throws Exception {
        return this.helper.getInvisibleFields();
    }

    @Override
    public Collection<String> getInvisibleOneToManyRelations() throws Exception {
        return this.helper.getInvisibleOneToManyRelations();
    }

    @Override
    public Html5DynaformToolBarManager getToolBarManager() throws Exception {

        // A null legacy manager yields null, not a default all-true manager.
        DynaformToolBarManager tbm = this.helper.getToolBarManager();

        if (tbm != null) {

            // All 13 flags of the new manager are overwritten below, so its all-true defaults
            // never survive; each DB-prefixed legacy method maps to the matching Nav-prefixed
            // field, and useDBNavigator maps to useNavigator.
            Html5DynaformToolBarManager html5Tbm = new Html5DynaformToolBarManager();
            html5Tbm.useGridConfigger = tbm.useGridConfigger();
            html5Tbm.useFormConfigger = tbm.useFormConfigger();
            html5Tbm.useGridPrinter = tbm.useGridPrinter();
            html5Tbm.usePersonalizedFilter = tbm.usePersonalizedFilter();

            html5Tbm.useNavigator = tbm.useDBNavigator();

            html5Tbm.useNavAddButton = tbm.useDBNavAddButton();
            html5Tbm.useNavNavigationButtons = tbm.useDBNavNavigationButtons();
            html5Tbm.useNavCopyButton = tbm.useDBNavCopyButton();
            html5Tbm.useNavRemoveButton = tbm.useDBNavRemoveButton();
            html5Tbm.useNavRefreshButton = tbm.useDBNavRefreshButton();
            html5Tbm.useNavCancelButton = tbm.useDBNavCancelButton();
            html5Tbm.useNavSaveButton = tbm.useDBNavSaveButton();
            html5Tbm.useNavAttachmentButton = tbm.useDBNavAttachmentButton();

            return html5Tbm;
        }

        return null;
    }

    @Override
    public Collection<String> getOnlyVisibleFields() throws Exception {
        return this.helper.getOnlyVisibleFields();
    }

}
