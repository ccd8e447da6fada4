/*
 * Adapts an old-style DynaformBuilderHelper to the Html5DynaformBuilderHelper interface by
 * forwarding each call, converting only the toolbar settings into the newer toolbar type.
 * Construction first rejects a wrapped helper whose own class declares visitDataSetElement, unless
 * the request body lists that name under 'ignoreListenerMethods'.
 */
package br.com.meldaria.modelcore.helper.dynaform;

import br.com.meldaria.modelcore.dynaform.DynaformBuilderHelper;
import br.com.meldaria.modelcore.util.DynaformToolBarManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.util.Collection;

public class Html5DynaformBuilderHelperDelegator implements Html5DynaformBuilderHelper {

	private DynaformBuilderHelper helper;

	public Html5DynaformBuilderHelperDelegator(DynaformBuilderHelper helper){
		// Without a service context no exemption is possible, so a helper that declares the
		// checked method always fails here.
		this(helper, null);
	}
	
	public Html5DynaformBuilderHelperDelegator(DynaformBuilderHelper helper, ServiceContext ctx ) {
		this.helper = helper;

		validateMethodDeclaringClass(ctx, "visitDataSetElement");
	}

	/**
	 * getDeclaredMethods sees only methods declared on the helper's own class, so one inherited
	 * from a superclass passes the check. The exemption is a substring match on the request value:
	 * a value of 'visitDataSetElement,other' exempts visitDataSetElement.
	 */
	private void validateMethodDeclaringClass(ServiceContext ctx, String ...methodNames) throws IllegalStateException {
		Method[] methods = helper.getClass().getDeclaredMethods();

		String ignoreMethodFromReq = null;

		if( ctx != null ) {
			JsonObject req = ctx.getJsonRequestBody();
			JsonElement ignoreObj = req.get("ignoreListenerMethods");
			if( ignoreObj != null )
				ignoreMethodFromReq = req.get("ignoreListenerMethods").getAsString();
		}

		for (Method m : methods) {
			String methodName = m.getName();

			for( String invalidMethod : methodNames ) {
				if( methodName.equals( invalidMethod ) &&
						! (ignoreMethodFromReq !=  null && ignoreMethodFromReq.indexOf( invalidMethod ) > -1 ) ) {
					// The error is registered through SKError before being thrown, which aborts
					// the constructor so no delegator is created.
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03209", new IllegalStateException("Método <b>" + methodName + "</b> está implementado no <b>DynaformBuilderHelper</b>, por isso não é possível continuar usando o helper antigo.\n" + 
							"Reimplemente o helper utilizando o IDynaformInterceptor no frontend e adicione a diretiva sk-ignore-listener-methods no sk-dynaform informando o valor: " + methodName + ", ou "
									+ "reimplemente o helper no backend com a nova interface <b>Html5DynaformBuilderHelper</b>."));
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


	///// delegates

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
		// A null old toolbar manager maps to null. Otherwise each flag is copied into a fresh
		// object, with the DB navigator flags mapped to the Nav-named fields.
		DynaformToolBarManager tbm = helper.getToolBarManager();
		
		if( tbm != null ) {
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
		return helper.getOnlyVisibleFields();
	}

}
