/*
 * Wraps JDBC DatabaseMetaData in a dynamic proxy that passes calls through to the real object and
 * refuses one method, picked by name, with a SecurityException.
 */
package br.com.meldaria.agent;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.DatabaseMetaData;

public class AgentDataBaseMetadataProxy implements InvocationHandler {
   private DatabaseMetaData metadata;
   /**
    * Computed once when the class is initialized and shared by every proxy instance.
    */
   private static String blockedMethodName = BaseAgentClassLoader.decodeString("");

   public AgentDataBaseMetadataProxy(DatabaseMetaData metadata) {
      this.metadata = metadata;
   }

   public static DatabaseMetaData wrapDatabaseMetaData(DatabaseMetaData metadata) {
      return (DatabaseMetaData)Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[]{DatabaseMetaData.class}, new AgentDataBaseMetadataProxy(metadata));
   }

   @Override
   public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      // Every overload with the blocked name is refused; the exception is logged via
      // SKError.registry at ERROR level before it is thrown.
      if(blockedMethodName.equals(method.getName())) {
         throw (SecurityException)SKError.registry(TSLevel.ERROR, AgentResultSetProxy.decodeString(""), new SecurityException(BaseAgentClassLoader.decodeString("")));
      } else {
         return method.invoke(this.metadata, args);
      }
   }
}
