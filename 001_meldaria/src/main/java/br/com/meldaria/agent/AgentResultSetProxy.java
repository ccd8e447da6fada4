/*
 * Forwards every JDBC result set call reflectively to a wrapped instance, except one method,
 * matched by name, whose statement comes back wrapped by AgentStatementProxy. decodeString is a
 * separate helper that XORs a string against a key built from its caller's stack frame.
 */
package br.com.meldaria.agent;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;

public class AgentResultSetProxy
        implements InvocationHandler
{
    ResultSet resultSet;

    @Override
    public Object invoke(Object paramObject, Method method, Object[] args)
            throws Throwable
    {
        // the statement behind the result set is handed out wrapped as well
        if (AgentClassLoader.decryptString("").equals(method.getName()))
            return AgentStatementProxy.wrapStatement(this.resultSet.getStatement());
        return method.invoke(this.resultSet, args);
    }

    public static ResultSet wrapResultSet(ResultSet resultSet)
    {
        // Only ResultSet is implemented, so the proxy cannot be cast to a driver-specific class.
        return (ResultSet)Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { ResultSet.class }, new AgentResultSetProxy(resultSet));
    }

    public AgentResultSetProxy(ResultSet resultSet)
    {
        this.resultSet = resultSet;
    }

    public static String decodeString(String whatever) {
        // the key is the caller's method name followed by its class name
        StackTraceElement caller = new CloneNotSupportedException().getStackTrace()[1];
        String stringBuffer = new StringBuffer(caller.getMethodName()).append(caller.getClassName()).toString();
        int lastKeyIndex = stringBuffer.length() - 1;
        int length = whatever.length();
        char[] retorno = new char[length];
        // In Java, << binds tighter than ^, so secondMask is 16 ^ 7 = 23 and firstMask is 56 ^ 1 =
        // 57.
        int secondMask = 2 << 3 ^ (2 ^ 5);
        int firstMask = (2 ^ 5) << 3 ^ 1;
        int keyIndex = lastKeyIndex;
        int charIndex = length - 1;
        // characters are decoded from the end, two per key character
        while (charIndex >= 0)
        {
            // With a 5-character input and a 3-character key, indexes 4 and 3 use key[2] with
            // masks 57 and 23, indexes 2 and 1 use key[1], and index 0 uses key[0] with mask 57.
            retorno[charIndex] = (char) (firstMask ^ (whatever.charAt(charIndex) ^ stringBuffer.charAt(keyIndex)));
            charIndex--;
            if (charIndex < 0)
                break;
            retorno[charIndex] = (char) (secondMask ^ (whatever.charAt(charIndex) ^ stringBuffer.charAt(keyIndex)));
            charIndex--;
            keyIndex--;
            if (keyIndex < 0)
                keyIndex = lastKeyIndex;
        }

        return new String(retorno);
    }
}
