// Stand-in for com.meldaria.util.ServiceLocator: finds EJB homes through JNDI, as the application server (a
// stand-in itself) registers them; homes found are kept.
package com.meldaria.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.InitialContext;
import javax.naming.NamingException;

public class ServiceLocator {

	private static final Map<String, Object> HOMES = new ConcurrentHashMap<String, Object>();

	/** The home bound to the JNDI name, checked against the class. */
	public static Object getHome(String jndiName, Class<?> homeClass) throws NamingException {
		Object home = HOMES.get(jndiName);
		if (home == null) {
			InitialContext ctx = new InitialContext();
			try {
				home = ctx.lookup(jndiName);
			} finally {
				ctx.close();
			}
			if (!homeClass.isInstance(home)) {
				throw new NamingException("'" + jndiName + "' não é um " + homeClass.getName());
			}
			HOMES.put(jndiName, home);
		}
		return home;
	}
}
