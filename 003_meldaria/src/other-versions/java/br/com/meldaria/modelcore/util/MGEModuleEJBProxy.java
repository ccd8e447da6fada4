/*
 * Builds java.lang.reflect dynamic proxies that forward every call on a given interface to an
 * MGEModelModule EJB. The handler stores the EJB handles as serializable state and the live
 * references as transient fields. As a result, after deserialization the module reference is
 * rebuilt from its handle on the first call. Exceptions raised by the target come out unwrapped
 * from the reflection layer.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.modelcore.facades.MGEFrontFacade;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBObject;
import javax.ejb.Handle;

/**
 * Gera um proxy dinâmico que delega as chamadas da interface informada
 * para o módulo EJB.
 */
public class MGEModuleEJBProxy implements Serializable {
	/**
	 * Holds the names of MGEModelModule's declared methods as keys with null values, so overloaded
	 * methods share a single key.
	 */
	private static Map managedMethods = new HashMap();
	static {
		Method[] m = MGEModelModule.class.getDeclaredMethods();
		for (int i = 0; i < m.length; i++)
			managedMethods.put(m[i].getName(), null);
	}

	/**
	 * The proxy is defined in the interface's own class loader. It implements only that interface.
	 */
	public static Object build(Class delegateInterface, MGEModelModule module, MGEFrontFacade mgeFrontFacade) {
		return Proxy.newProxyInstance(delegateInterface.getClassLoader(), new Class[] { delegateInterface },
				new InvocationHandlerImpl(module, mgeFrontFacade));
	}

	private static class InvocationHandlerImpl implements InvocationHandler, Serializable {
		private transient MGEFrontFacade mge;
		private transient MGEModelModule targetInstance;
		private Handle handle;
		private Handle mgeHandle;
		private long lastMgePing;
		private static final long PING_INTERVAL = 300000; /* 5min. */

		/**
		 * Handles are captured right away so the handler can be serialized. Any failure while
		 * reading them is rethrown as IllegalArgumentException, with the original exception as its
		 * cause.
		 */
		public InvocationHandlerImpl(MGEModelModule targetInstance, MGEFrontFacade mge) {
			try {
				this.targetInstance = targetInstance;
				this.handle = targetInstance.getHandle();
				this.mge = mge;
				this.mgeHandle = mge.getHandle();
			} catch (Exception e) {		
				IllegalArgumentException error = new IllegalArgumentException();
				error.initCause(e);
				throw error;
			}
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// targetInstance is transient, so it is null after deserialization and is restored
			// from the stored EJB handle.
			if (targetInstance == null)
				targetInstance = (MGEModelModule) handle.getEJBObject();
			if (!EJBObject.class.equals(method.getDeclaringClass()) && managedMethods.containsKey(method.getName())) {
			}

			try {
				// The target must be an instance of the method's declaring interface; otherwise
				// Method.invoke throws IllegalArgumentException.
				return method.invoke(targetInstance, args);
			} catch (Exception e) {
				// The InvocationTargetException is unwrapped so callers receive the exception the
				// EJB method actually threw.
				if (e instanceof InvocationTargetException)
					e = (Exception) e.getCause();
				throw e;
			}
		}
	}
}
