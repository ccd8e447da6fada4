/*
 * Replacement for the persistence layer runtime br.com.meldaria.jape.core.Jape.
 * One place that holds the JDBC settings, hands out connections, and keeps the listeners, key generators
 * and hooks bound to entities. The start program configures the layer here.
 */
package br.com.meldaria.jape.core;

import br.com.meldaria.jape.KeyGenerator;
import br.com.meldaria.jape.event.PersistenceEventListener;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Jape {
	public static final String URL_PROPERTY = "meldaria.jdbc.url";
	public static final String USER_PROPERTY = "meldaria.jdbc.user";
	public static final String PASSWORD_PROPERTY = "meldaria.jdbc.password";
	public static final String DEFAULT_URL = "jdbc:h2:./meldaria-db/meldaria;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH";

	private static final Jape SINGLETON = new Jape();

	/** What connection hooks are told: the default data source of an Oracle-dialect database. */
	private static final ConnectionInfoProvider CONNECTION_INFO = new ConnectionInfoProvider() {
		public String getDsName() {
			return "java:/MGEDS";
		}

		public boolean isOracle() {
			return true;
		}

		public boolean isSqlServer() {
			return false;
		}
	};

	private String url;
	private String user;
	private String password;
	private Connection keeper;
	private String keeperUrl;
	private final Properties parameters = new Properties();
	private final List<PersistenceEventListener> globalListeners = new CopyOnWriteArrayList<PersistenceEventListener>();
	private final Map<String, List<Object>> entityListeners = new ConcurrentHashMap<String, List<Object>>();
	private final Map<String, List<FinderListener>> finderListeners = new ConcurrentHashMap<String, List<FinderListener>>();
	private final Map<String, KeyGenerator> keyGenerators = new ConcurrentHashMap<String, KeyGenerator>();
	private final List<JapeSessionLifeCycle> sessionLifeCycles = new CopyOnWriteArrayList<JapeSessionLifeCycle>();
	private final List<ConnectionLifeCycleListener> connectionListeners = new CopyOnWriteArrayList<ConnectionLifeCycleListener>();
	private final List<Object> transactionListeners = new CopyOnWriteArrayList<Object>();
	private volatile EntityConfigurationProvider entityConfigurationProvider;
	private final Map<String, Class<?>> voInterfaces = new ConcurrentHashMap<String, Class<?>>();

	public static Jape getSingleton() {
		return SINGLETON;
	}

	/** Sets the JDBC settings; a null value keeps the system property (or its default). */
	public synchronized void configure(String url, String user, String password) {
		this.url = url;
		this.user = user;
		this.password = password;
	}

	public synchronized String getUrl() {
		if (url != null) {
			return url;
		}
		return System.getProperty(URL_PROPERTY, DEFAULT_URL);
	}

	public synchronized String getUser() {
		if (user != null) {
			return user;
		}
		return System.getProperty(USER_PROPERTY, "sa");
	}

	private synchronized String getPassword() {
		if (password != null) {
			return password;
		}
		return System.getProperty(PASSWORD_PROPERTY, "");
	}

	/** Opens a new JDBC connection (auto-commit on), as a reusable connection. The caller closes it. */
	public Connection openConnection() throws SQLException {
		String url = getUrl();
		Connection conn = br.com.meldaria.jape.dao.ReusableConnections.wrap(DriverManager.getConnection(url, getUser(), getPassword()));
		synchronized (this) {
			// one connection per database stays open so that an in-memory database lives as long as the program
			if (keeper == null || keeper.isClosed() || !url.equals(keeperUrl)) {
				keeper = DriverManager.getConnection(url, getUser(), getPassword());
				keeperUrl = url;
			}
		}
		for (ConnectionLifeCycleListener l : connectionListeners) {
			try {
				l.afterOpen(conn, CONNECTION_INFO);
			} catch (Exception ignored) {
				// a hook never stops the connection from opening
			}
		}
		return conn;
	}

	void closeConnection(Connection conn) {
		if (conn == null) {
			return;
		}
		for (ConnectionLifeCycleListener l : connectionListeners) {
			try {
				l.beforeClose(conn, CONNECTION_INFO);
			} catch (Exception ignored) {
				// a hook never stops the connection from closing
			}
		}
		try {
			conn.close();
		} catch (SQLException ignored) {
			// already closed
		}
	}

	/** The connection of the current thread (the one its session and transaction use). */
	public Connection getConnection() throws SQLException {
		return TransactionManager.current().getConnection();
	}

	/** Starts a transaction on the current thread (as the container does around a call). */
	public void beginTransaction() throws SQLException {
		TransactionManager.current().begin();
	}

	public void commit() throws Exception {
		TransactionManager.current().commit();
	}

	public void rollback() {
		TransactionManager.current().rollback();
	}

	public boolean isTransactionActive() {
		return TransactionManager.current().isActive();
	}

	/** Closes the connection of the current thread (rolls back an open transaction). */
	public void releaseConnection() {
		TransactionManager.current().release();
	}

	public void registerGlobalListener(PersistenceEventListener listener) {
		globalListeners.add(listener);
	}

	public void registerGlobalListener(String className) throws Exception {
		registerGlobalListener((PersistenceEventListener) newInstance(className));
	}

	public List<PersistenceEventListener> getGlobalListeners() {
		return globalListeners;
	}

	/** Binds a listener (PersistenceEventListener or PersistenceEventAdapter) to an entity. */
	public void registerEntityListener(String entityName, Object listener) {
		entityListeners.computeIfAbsent(entityName, k -> new CopyOnWriteArrayList<Object>()).add(listener);
	}

	public void registerEntityListener(String entityName, String className) throws Exception {
		registerEntityListener(entityName, newInstance(className));
	}

	public void unregisterEntityListeners(String entityName) {
		entityListeners.remove(entityName);
	}

	public List<Object> getEntityListeners(String entityName) {
		List<Object> l = entityListeners.get(entityName);
		return l == null ? Collections.<Object>emptyList() : l;
	}

	public void registerFinderListener(String entityName, FinderListener listener) {
		finderListeners.computeIfAbsent(entityName, k -> new CopyOnWriteArrayList<FinderListener>()).add(listener);
	}

	public List<FinderListener> getFinderListeners(String entityName) {
		List<FinderListener> l = finderListeners.get(entityName);
		return l == null ? Collections.<FinderListener>emptyList() : l;
	}

	public void registerKeyGenerator(String entityName, KeyGenerator generator) {
		keyGenerators.put(entityName, generator);
	}

	public KeyGenerator getKeyGenerator(String entityName) {
		return keyGenerators.get(entityName);
	}

	/** Gives the value-object interface (e.g. CabecalhoNotaVO) that the VOs of an entity implement. */
	public void registerValueObjectInterface(String entityName, Class<?> voInterface) {
		voInterfaces.put(entityName, voInterface);
	}

	public Class<?> getValueObjectInterface(String entityName) {
		return voInterfaces.get(entityName);
	}

	public void addSessionLifeCycle(JapeSessionLifeCycle lifeCycle) {
		sessionLifeCycles.add(lifeCycle);
	}

	List<JapeSessionLifeCycle> getSessionLifeCycles() {
		return sessionLifeCycles;
	}

	public void addConnectionLifeCycleListener(ConnectionLifeCycleListener listener) {
		connectionListeners.add(listener);
	}

	/** Adds an event.TransactionListener, a core.TransactionListener or an ITransactionListener. */
	public void addTransactionListener(Object listener) {
		transactionListeners.add(listener);
	}

	List<Object> getTransactionListeners() {
		List<Object> all = new ArrayList<Object>(transactionListeners);
		for (PersistenceEventListener l : globalListeners) {
			if (l instanceof br.com.meldaria.jape.event.TransactionListener && !all.contains(l)) {
				all.add(l);
			}
		}
		return all;
	}

	public void setEntityConfigurationProvider(EntityConfigurationProvider provider) {
		this.entityConfigurationProvider = provider;
	}

	public EntityConfigurationProvider getEntityConfigurationProvider() {
		return entityConfigurationProvider;
	}

	public String getParameter(String name) {
		String value = parameters.getProperty(name);
		return value != null ? value : System.getProperty(name);
	}

	public void setParameter(String name, String value) {
		parameters.setProperty(name, value);
	}

	public Map<String, String> getParameters() {
		Map<String, String> m = new HashMap<String, String>();
		for (String k : parameters.stringPropertyNames()) {
			m.put(k, parameters.getProperty(k));
		}
		return m;
	}

	private static Object newInstance(String className) throws Exception {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl == null) {
			cl = Jape.class.getClassLoader();
		}
		return Class.forName(className, true, cl).getDeclaredConstructor().newInstance();
	}
}
