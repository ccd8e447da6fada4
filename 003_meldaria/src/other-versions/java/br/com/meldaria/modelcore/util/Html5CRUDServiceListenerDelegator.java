/*
 * Adapts a legacy CRUDServiceListener to the DatasetCRUDListener interface by forwarding every
 * callback unchanged. The constructor refuses listeners whose class itself declares
 * interceptMetadata, interceptMetadataFields or interceptEntitiesElement. Once the check passes,
 * it sets the "html5.listener" property on the JapeSession.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

import java.lang.reflect.Method;
import java.util.Collection;

public class Html5CRUDServiceListenerDelegator implements
		DatasetCRUDListener {
	
	private CRUDServiceListener listener;

	public Html5CRUDServiceListenerDelegator(CRUDServiceListener listener) {
		this.listener = listener;
		
		validateMethodDeclaringClass(
				"interceptMetadata",
				"interceptMetadataFields",
				"interceptEntitiesElement"
				);
		
		// Set only after validation succeeds, so a rejected listener leaves the session property
		// untouched.
		JapeSession.putProperty("html5.listener", Boolean.TRUE);
	}

	/**
	 * getDeclaredMethods sees only methods declared on the listener's own class, not inherited
	 * ones; any name match throws IllegalStateException with an HTML-formatted message asking for
	 * a DatasetCRUDListener.
	 */
	private void validateMethodDeclaringClass(String... methodNames) throws IllegalStateException {
		for (Method m : listener.getClass().getDeclaredMethods()) {
			String methodName = m.getName();
			
			for (String name : methodNames) {
				if(methodName.equals(name)) {
					throw new IllegalStateException("Método <b>" + methodName + "</b> est" + "á" + " implementado no <b>CRUDServiceListener</b>, por isso não é possível continuar usando o listener antigo.\n"
							+ "Reimplemente o listener com a nova interface <b>DatasetCRUDListener</b>.");
				}
			}
		}
	}
	
	/**
	 * Callbacks from here on forward directly to the wrapped listener, passing through its results
	 * and exceptions.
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
