/*
 * Wraps a ResultSet in a dynamic proxy that passes each call to the wrapped result set. The one
 * exception is getStatement, whose statement is itself wrapped through AgentStatementProxy, so
 * moving back to the statement keeps callers inside proxies.
 */
package br.com.meldaria.agent;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;

public class AgentResultSetProxy implements InvocationHandler {
	
	ResultSet delegateRs;
	
	public AgentResultSetProxy(ResultSet rs) {
		delegateRs = rs;
	}
	
	public static ResultSet wrapResultSet(ResultSet rs) {
		return (ResultSet) java.lang.reflect.Proxy.newProxyInstance(Thread
			.currentThread().getContextClassLoader(),
			new Class[] { ResultSet.class }, new AgentResultSetProxy(rs));
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		
		if ("getStatement".equals(method.getName())) {
			
			return AgentStatementProxy.wrapStatement(delegateRs.getStatement());
		}
		
		return method.invoke(delegateRs, args);
	}

}
