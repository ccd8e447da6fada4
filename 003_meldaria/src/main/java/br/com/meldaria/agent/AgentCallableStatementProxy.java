/*
 * Wraps a CallableStatement in a JDK dynamic proxy. The handler forwards each call by reflection
 * to the wrapped statement, except a method named getConnection, which throws SecurityException
 * instead. wrapStatement builds the proxy and invoke does the filtering.
 */
package br.com.meldaria.agent;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;

public class AgentCallableStatementProxy implements InvocationHandler {
	
	private CallableStatement delegateStatement;
	
	/**
	 * This is matched against the method name only, so every overload named getConnection is
	 * refused whatever its parameters.
	 */
	private static String fobiddenMethod = "getConnection";
	
	public AgentCallableStatementProxy(CallableStatement statement) {
		delegateStatement = statement;
	}
	
	/**
	 * Retorna uma instância do CallableStatement proxy
	 * 
	 * @param statement a CallableStatement de origem.
	 * @return CallableStatement.
	 */
	public static CallableStatement wrapStatement(CallableStatement statement) {
		// The proxy implements CallableStatement alone and is defined in the current thread's
		// context class loader.
		return (CallableStatement) Proxy
				.newProxyInstance(
						Thread.currentThread().getContextClassLoader(), 
						new Class[] {CallableStatement.class }, 
						new AgentCallableStatementProxy(statement));
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (fobiddenMethod.equals(method.getName())) {
			throw new SecurityException("Operação não permitida");
		}
		
		return method.invoke(delegateStatement, args);
	}

}
