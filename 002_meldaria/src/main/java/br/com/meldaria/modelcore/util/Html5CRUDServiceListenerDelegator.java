/*
 * Adapts a CRUDServiceListener to the DatasetCRUDListener interface: each callback forwards to the
 * wrapped listener, but construction first rejects listener classes that declare the metadata
 * interceptor methods. On success the constructor marks the JapeSession with the "html5.listener"
 * property.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.util.Collection;

/**
 * Delegacao para manter compatibilidade com o evento antigo
 *
 */
public class Html5CRUDServiceListenerDelegator implements DatasetCRUDListener {

	private CRUDServiceListener listener;

	public Html5CRUDServiceListenerDelegator(CRUDServiceListener listener) {
		// With no context there is no ignore list and no resource id, so any of the named methods
		// declared by the listener causes a failure.
		this(listener, null);
	}

	public Html5CRUDServiceListenerDelegator(CRUDServiceListener listener, ServiceContext ctx) {
		this.listener = listener;
		this.validateMethodDeclaringClass(ctx,"interceptMetadata", "interceptMetadataFields", "interceptEntitiesElement");
		// Reached only after validation passes, since a rejected listener throws first.
		JapeSession.putProperty("html5.listener", Boolean.TRUE);
	}

	private void validateMethodDeclaringClass(ServiceContext ctx, String... methodNames) throws IllegalStateException {
		Method methodValidation = null;
		try {
			// Optional hook: a listener may expose public ignoreDeclaringMethods(String, String)
			// returning Boolean; when absent, methodValidation stays null and the hook is skipped.
			methodValidation = listener.getClass().getMethod("ignoreDeclaringMethods",String.class, String.class);
		} catch (NoSuchMethodException e) {
		} catch (SecurityException e) {
			System.out.println("Erro ao verificar metodo ignoreDeclaringMethods.");
			e.printStackTrace();
		}
		
		// getDeclaredMethods sees only methods declared in the listener's own class, not inherited
		// ones.
		Method[] methods = listener.getClass().getDeclaredMethods();
		String ignoreMethodFromReq = "";
		if (ctx != null){
			JsonObject req = ctx.getJsonRequestBody();
			JsonElement ignoreObj = req.get("ignoreListenerMethods");
			if (ignoreObj != null){
				ignoreMethodFromReq  = req.get("ignoreListenerMethods").getAsString(); 				
			}
		}
		String resourceID=null;
		if (ctx != null && ctx.getResourceId()!=null){
			// Only the part before the first underscore is passed to the hook, so "abc_12" gives
			// "abc".
			resourceID = ctx.getResourceId().trim().split("_")[0];
		}
		for (Method m : methods) {
			
			String methodName =  m.getName();

			
			for(String invalidMethod: methodNames){
				// A substring test: a request listing "interceptMetadataFields" also contains
				// "interceptMetadata", so both names are skipped.
				if (ignoreMethodFromReq != null && ignoreMethodFromReq.indexOf(invalidMethod) > -1){
					continue;
				}
				try {
					if (methodValidation != null && resourceID != null && (Boolean) methodValidation.invoke(listener, resourceID, invalidMethod)){
						continue;
					}
				} catch (Exception e) {
					// A failing hook call is only printed; the name is then still compared and may
					// throw.
					System.out.println("Erro ao verificar metodo ignoreDeclaringMethods.");
					e.printStackTrace();
				}
		
				if (methodName.equals(invalidMethod)){
					
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01553",new IllegalStateException("Método <b>"+methodName+"</b> está implementado no <b>CRUDServiceListener.</b><br/>Você tem duas opções: <br/> 1ª Reimplemente o listener com a nova interface <b>DatasetCRUDListener</b> <br/> 2ª Implemente a logica do metodo "+methodName+" utilizando o <b>IDynaformInterceptor.interceptFieldMetadata</b> ou equivalente. Depois passe o parâmetro sk-ignore-listener-methods no sk-dataset com o nome desse metodo ou faça o set utilizando dataset.setIgnoredMethodListener('metodoignorado')."));
					
				}
			}
		}
	}

	/**
	 * This and the following overrides pass arguments and results through unchanged.
	 */
	@Override
	public void afterResult(Collection result) throws Exception {
		listener.afterResult(result);
	}

	@Override
	public void beforeFind(FinderWrapper finder) throws Exception {
		listener.beforeFind(finder);
	}

	@Override
	public void beforeInsert(DynamicVO vo) throws Exception {
		listener.beforeInsert(vo);
	}

	@Override
	public void afterInsert(DynamicVO vo) throws Exception {
		listener.afterInsert(vo);
	}

	@Override
	public void beforeLoadRecord(DynamicVO vo) throws Exception {
		listener.beforeLoadRecord(vo);
	}

	@Override
	public void beforeUpdate(DynamicVO vo) throws Exception {
		listener.beforeUpdate(vo);
	}

	@Override
	public void afterUpdate(DynamicVO vo) throws Exception {
		listener.afterUpdate(vo);
	}

	@Override
	public void beforeDelete(DynamicVO vo) throws Exception {
		listener.beforeDelete(vo);
	}

	@Override
	public void afterDelete(DynamicVO vo) throws Exception {
		listener.afterDelete(vo);
	}

	@Override
	public Collection loadCustomData(FinderWrapper finder) throws Exception {
		return listener.loadCustomData(finder);
	}
}
