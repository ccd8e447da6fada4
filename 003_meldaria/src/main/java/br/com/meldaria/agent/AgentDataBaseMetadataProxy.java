/*
 * Wraps a DatabaseMetaData in a JDK dynamic proxy. The handler forwards each call by reflection to
 * the wrapped metadata, except a method named getConnection, which throws SecurityException
 * instead. wrapDatabaseMetaData builds the proxy and invoke does the filtering.
 */
package br.com.meldaria.agent;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.DatabaseMetaData;

public class AgentDataBaseMetadataProxy implements InvocationHandler {
	
	private DatabaseMetaData delegateDbMetadata;
	/**
	 * This is compared with the method name only, so any getConnection overload is refused.
	 */
	private static String fobiddenMethod = "getConnection";
	
	public AgentDataBaseMetadataProxy(DatabaseMetaData dbMetadata) {
		delegateDbMetadata = dbMetadata;
	}
	
	/**
	 * Retorna uma instância do DatabaseMetaData proxy
	 * 
	 * @param dbMetadata o DatabaseMetaData de origem.
	 * @return DatabaseMetaData.
	 */
	public static DatabaseMetaData wrapDatabaseMetaData(DatabaseMetaData dbMetadata) {
		// The proxy implements DatabaseMetaData alone and is defined in the current thread's
		// context class loader.
		return (DatabaseMetaData) Proxy
				.newProxyInstance(
						Thread.currentThread().getContextClassLoader(), 
						new Class[] {DatabaseMetaData.class }, 
						new AgentDataBaseMetadataProxy(dbMetadata));
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (fobiddenMethod.equals(method.getName())) {
			throw new SecurityException("Operação não permitida");
		}
		
		return method.invoke(delegateDbMetadata, args);
	}

}
