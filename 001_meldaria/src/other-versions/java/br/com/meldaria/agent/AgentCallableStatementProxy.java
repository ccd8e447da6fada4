package br.com.meldaria.agent;

import br.com.meldaria.modelcore.profile.LicenseAppTasksStore;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;

public class AgentCallableStatementProxy implements InvocationHandler {
	private CallableStatement statement;
	private static String blockedMethodName = LicenseAppTasksStore.decryptString("");
	
	public static CallableStatement wrapStatement(CallableStatement statement) {
		return (CallableStatement) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),new Class[] { CallableStatement.class }, new AgentCallableStatementProxy(statement));
	}
	
	public AgentCallableStatementProxy(CallableStatement statement) {
		this.statement = statement;
	}
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (blockedMethodName.equals(method.getName())) {
			throw SKError.registry(TSLevel.ERROR, PermissaoAgenteInfo.decryptLiteral(""), new SecurityException(LicenseAppTasksStore.decryptString("")));
		}
		return method.invoke(statement, args);
	}
}
