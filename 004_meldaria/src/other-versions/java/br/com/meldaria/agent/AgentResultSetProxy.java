/*
 * Wraps a ResultSet in a dynamic proxy that forwards each call to the real result set, except the
 * method whose name matches a decoded constant. That method's result is the real result set's
 * Statement wrapped by AgentStatementProxy, so a statement reached through the result set passes
 * through the same name check as one wrapped directly.
 */
package br.com.meldaria.agent;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;

public class AgentResultSetProxy implements InvocationHandler{
    ResultSet resultSet;
    @Override
    public Object invoke(Object proxy, Method method, Object[] args)
            throws Throwable {

        if(AgentContext.unscramble("").equals(method.getName()))
            return  AgentStatementProxy.wrapStatement(resultSet.getStatement());

        return method.invoke(resultSet, args);
    }

    public static ResultSet wrapResultSet(ResultSet resultSet) {
        // The proxy is defined in the current thread's context class loader and implements only
        // ResultSet.
        return (ResultSet) Proxy.newProxyInstance(Thread.currentThread()
                .getContextClassLoader(), new Class[] { ResultSet.class},
                new AgentResultSetProxy(resultSet));
    }

    public AgentResultSetProxy(ResultSet resultSet) {
        this.resultSet = resultSet;
    }
    
    // Decodes a string keyed by the calling class and method name
    public static String decodeString(String s){
        // Seeds from frame 1 of a fresh stack trace, the caller's class and method names, then
        // walks the input from its end, XORing each character with a seed character and a constant
        // that alternates between the two keys, and steps the seed index back after every two
        // characters, wrapping to its end.
        StackTraceElement srcMtdElem = (new CloneNotSupportedException()).getStackTrace()[1];
         String seed = (new StringBuffer(srcMtdElem.getClassName()).append(srcMtdElem.getMethodName())).toString();
         int stkSz = seed.length() - 1;
         int i = s.length();
         char ach[] = new char[i];
         int key1 = 1 << 3 ^ 3;
         int key2 = 3 << 3 ^ 5;
         int ctr = i - 1;
         int k = stkSz;
         while(ctr >= 0) 
         {
             ach[ctr] = (char)(key1 ^ (s.charAt(ctr) ^ seed.charAt(k)));
             ctr--;
             if(ctr < 0)
                 break;
    
             ach[ctr] = (char)(key2 ^ (s.charAt(ctr) ^ seed.charAt(k)));
             ctr--;
             k--;
             if(k < 0)
                 k = stkSz;
     }
    
         return new String(ach);
     }
}
