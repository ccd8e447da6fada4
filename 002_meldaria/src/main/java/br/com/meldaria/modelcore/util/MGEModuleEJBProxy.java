/*
 * Wraps a model module EJB in a dynamic proxy that implements a caller-chosen interface, so each
 * interface call is forwarded reflectively to the bean. The handler keeps EJB handles alongside
 * the transient bean references. This lets the proxy be serialized and reconnect to the bean on
 * first use afterwards.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.modelcore.facades.MGEFrontFacade;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBObject;
import javax.ejb.Handle;

public class MGEModuleEJBProxy implements Serializable {

	private static Map managedMethods;

	static {
		managedMethods = new HashMap();

		// Collects the names of methods declared directly on MGEModelModule; inherited EJBObject
		// methods are not included.
		Method[] methods = MGEModelModule.class.getDeclaredMethods();
		for (int i = 0; i < methods.length; ++i) {
			managedMethods.put(methods[i].getName(), null);
		}
	}

	public static Object build(Class delegateInterface, MGEModelModule module, MGEFrontFacade mgeFrontFacade) {
		return Proxy.newProxyInstance(delegateInterface.getClassLoader(), 
				new Class[] { delegateInterface }, new InvocationHandlerImpl(module, mgeFrontFacade));
	}

	private static class InvocationHandlerImpl
			implements InvocationHandler, Serializable {
		private transient MGEFrontFacade mge;
		private transient MGEModelModule targetInstance;
		/**
		 * These handles are serialized; the transient references above are null after
		 * deserialization.
		 */
		private Handle handle;
		private Handle mgeHandle;
		private long lastMgePing;
		private static final long PING_INTERVAL = 300000L;

		public InvocationHandlerImpl(MGEModelModule targetInstance, MGEFrontFacade mge) {
			try {
				this.targetInstance = targetInstance;
				this.handle = targetInstance.getHandle();
				this.mge = mge;
				this.mgeHandle = mge.getHandle();
			} catch (Exception e) {
				// A bean or facade that cannot provide its handle is rejected under CORE_E04338,
				// with the cause kept.
				IllegalArgumentException error = (IllegalArgumentException) SKError.registry(TSLevel.ERROR, 
						"CORE_E04338", new IllegalArgumentException());
				error.initCause(e);
				throw error;
			}
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			if (this.targetInstance == null) {
				// After deserialization the bean is looked up again through its handle, once per
				// handler.
				this.targetInstance = ((MGEModelModule) this.handle.getEJBObject());
			}

			if ((!EJBObject.class.equals(method.getDeclaringClass())) && 
					(!MGEModuleEJBProxy.managedMethods.containsKey(method.getName()))) {
			}
			try {
				return method.invoke(this.targetInstance, args);
			} catch (Exception e) {
				Exception failure = e;
				// Unwraps the reflective wrapper so the caller sees the bean's own exception
				// rather than InvocationTargetException.
				if (failure instanceof InvocationTargetException) {
					failure = (Exception) failure.getCause();
				}
				throw failure;
			}
		}
	}
}
