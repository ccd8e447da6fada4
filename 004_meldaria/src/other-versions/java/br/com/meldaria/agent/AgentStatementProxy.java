/*
 * Wraps a Statement in a dynamic proxy that forwards each call to the real statement, except the
 * method whose name equals a decoded constant, which is refused with a registered
 * SecurityException before it reaches the statement.
 */
package br.com.meldaria.agent;

import br.com.meldaria.modelcore.oem.model.OEMResult;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Statement;

public class AgentStatementProxy implements InvocationHandler {
    private static String blockedMethodName = AgentDescriptor.decodeString("");
    private Statement statement;
    
    public AgentStatementProxy(Statement statement) {
        this.statement = statement;
    }
    
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

        // Matching is by name only, so every overload with that name is refused whatever its
        // parameters.
        if(blockedMethodName.equals(method.getName())) {
            throw (SecurityException) SKError.registry(TSLevel.ERROR, AgentDescriptor.decodeString(""), new SecurityException(OEMResult.decryptString("")));
        }

        return method.invoke(statement, args);
    }
    
    public static Statement wrapStatement(Statement statement) {
        return (Statement) Proxy.newProxyInstance(Thread.currentThread()
                .getContextClassLoader(), new Class[] { Statement.class },
                new AgentStatementProxy(statement));
    }
}
