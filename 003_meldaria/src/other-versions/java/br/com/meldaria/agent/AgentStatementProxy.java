/*
 * Wraps a JDBC Statement in a dynamic proxy that forwards calls to the wrapped statement, except
 * any method named getConnection, which throws SecurityException instead.
 */
package br.com.meldaria.agent;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Statement;

public class AgentStatementProxy implements InvocationHandler {

	private Statement delegateStatement;

	private static String fobiddenMethod = "getConnection";

	public AgentStatementProxy(Statement statement) {
		this.delegateStatement = statement;

	}

	public static Statement wrapStatement(Statement statement) {
		// The proxy implements only Statement, so casting it to PreparedStatement or
		// CallableStatement fails even when the wrapped object is one.
		return (Statement) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { Statement.class }, new AgentStatementProxy(statement));
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (fobiddenMethod.equals(method.getName())) {
			throw new SecurityException("Operação não permitida");
		}
		return method.invoke(delegateStatement, args);
	}

}
