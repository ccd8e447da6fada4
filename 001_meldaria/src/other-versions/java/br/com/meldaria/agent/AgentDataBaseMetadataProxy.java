package br.com.meldaria.agent;

import br.com.meldaria.modelcore.labs.homologacao.ArquivoUpload;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.DatabaseMetaData;

public class AgentDataBaseMetadataProxy implements InvocationHandler {
	private DatabaseMetaData metadata;
	private static String blockedMethodName = ArquivoUpload.decrypt("");
	
	public static DatabaseMetaData wrapDatabaseMetaData(DatabaseMetaData meta) {
		return (DatabaseMetaData) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),new Class[] { DatabaseMetaData.class }, new AgentDataBaseMetadataProxy(meta));
	}
	
	public AgentDataBaseMetadataProxy(DatabaseMetaData meta) {
		this.metadata = meta;
	}
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (blockedMethodName.equals(method.getName())) {
			throw SKError.registry(TSLevel.ERROR, ArquivoUpload.decrypt(""), new SecurityException(AgentClassLoader.decryptString("")));
		}
		return method.invoke(metadata, args);
	}
}
