/*
 * Wraps a JDBC statement in a dynamic proxy that rejects one method, matched by name, with a
 * SecurityException registered through SKError at ERROR level. Every other call is forwarded
 * reflectively to the wrapped statement.
 */
package br.com.meldaria.agent;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Statement;

public class AgentStatementProxy
        implements InvocationHandler
{
    /**
     * Resolved once when the class loads; because only the name is compared, every overload of
     * that method is blocked.
     */
    private static String blockedMethodName = AgentClassLoader.decryptString("");
    private Statement statement;

    public static Statement wrapStatement(Statement paramStatement)
    {
        return (Statement)Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { Statement.class }, new AgentStatementProxy(paramStatement));
    }

    @Override
    public Object invoke(Object o, Method method, Object[] args)
            throws Throwable
    {
        String methodName = method.getName();

        if (AgentStatementProxy.blockedMethodName.equals(methodName)) {
            // The throw happens before the statement is touched, so a blocked call never reaches
            // the wrapped statement.
            throw (SecurityException) SKError.registry(TSLevel.ERROR, AgentToReceive.decodeString(""),
                    new SecurityException(AgentClassLoader.decryptString("")));
        }

        return method.invoke(statement, args);
    }

    public AgentStatementProxy(Statement paramStatement)
    {
        this.statement = paramStatement;
    }
}
