/*
 * Adapts an older DynaformBuilderHelper to the Html5DynaformBuilderHelper interface by forwarding
 * calls to the wrapped helper. The constructor checks the wrapped helper before any delegation
 * happens. If the helper's own class declares a method named visitDataSetElement, the constructor
 * throws and no delegator is created. Most methods pass straight through. getToolBarManager
 * instead copies the old toolbar manager's flags into a new Html5DynaformToolBarManager.
 */
package br.com.meldaria.modelcore.helper.dynaform;

import br.com.meldaria.modelcore.dynaform.DynaformBuilderHelper;
import br.com.meldaria.modelcore.util.DynaformToolBarManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.lang.reflect.Method;
import java.util.Collection;

public class Html5DynaformBuilderHelperDelegator implements Html5DynaformBuilderHelper {

	/**
	 * The wrapped legacy helper. It is assigned in the constructor and read by every delegating
	 * method.
	 */
	private DynaformBuilderHelper helper;

	public Html5DynaformBuilderHelperDelegator(DynaformBuilderHelper helper) {
		this.helper = helper;
		
		//Quando essa versão do método visitDataSetElement() está declarada, indica que a classe não foi reimplementada para a interface nova.
		validateMethodDeclaringClass("visitDataSetElement");
	}
	
	/**
	 * Uses getDeclaredMethods, so only methods declared directly on the helper's concrete class
	 * are checked, including private ones; methods inherited from a superclass are not seen. A
	 * match is by name alone, whatever the parameter types, and the first match registers the
	 * exception through SKError and throws it. With no names passed, the loop never throws.
	 */
	private void validateMethodDeclaringClass(String...invalidMethods) throws IllegalStateException {
		Method[] methods = helper.getClass().getDeclaredMethods();
		for (Method m : methods) {		
			String methodName = m.getName();
			for (String invalidMethod : invalidMethods) {
				if (methodName.equals(invalidMethod)) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03209", new IllegalStateException("Método <b>" + methodName + "</b> está implementado no <b>DynaformBuilderHelper</b>, por isso não é possível continuar usando o helper antigo.\nReimplemente o helper com a nova interface <b>Html5DynaformBuilderHelper</b>."));
				}
			}		
		}
	}

	@Override
	public void setMainEntityName(String mainEntityName) {
		helper.setMainEntityName(mainEntityName);
	}

	@Override
	public void setResourceID(String resourceID) {
		helper.setResourceID(resourceID);
	}

	@Override
	public Collection<String> getIgnoredFields() throws Exception {
		return helper.getIgnoredFields();
	}

	@Override
	public Collection<String> getInvisibleFields() throws Exception {
		return helper.getInvisibleFields();
	}

	@Override
	public Collection<String> getInvisibleOneToManyRelations() throws Exception {
		return helper.getInvisibleOneToManyRelations();
	}

	@Override
	public Html5DynaformToolBarManager getToolBarManager() throws Exception {
		// A null manager from the old helper gives null here too, so callers must handle a missing
		// toolbar.
		DynaformToolBarManager tbm = helper.getToolBarManager();
		if (tbm != null) {
			Html5DynaformToolBarManager html5Tbm = new Html5DynaformToolBarManager();
			// Flags are copied one by one, and the old useDB* accessors map onto the new useNav*
			// fields. A flag added to either class has to be mapped here by hand.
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
		return helper.getOnlyVisibleFields();
	}
}
