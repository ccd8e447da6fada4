/*
 * Replacement for the persistence layer class br.com.meldaria.jape.core.JapeSession.
 * A session is bound to the current thread; sessions nest (each open returns a handle, each close ends it).
 * Properties live as long as the session: a property put inside a nested handle is kept on the outermost one
 * (a handle opened with OpenProperties holds those of its own). Transactions are JDBC transactions on the
 * connection of the thread (see TransactionManager).
 */
package br.com.meldaria.jape.core;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

public class JapeSession {
	public static final int LOW_PRIORITY = 1;
	public static final int NORMAL_PRIORITY = 0;

	private static final ThreadLocal<JapeSession> CURRENT = new ThreadLocal<JapeSession>();
	/** Properties put while no session is open on the thread. */
	private static final ThreadLocal<Map<String, Object>> NO_SESSION_PROPERTIES = ThreadLocal.withInitial(HashMap::new);

	private final List<SessionHandle> handles = new ArrayList<SessionHandle>();
	private final Map<String, Object> txProperties = new HashMap<String, Object>();
	private final Map<String, Object> unpluggedVOs = new HashMap<String, Object>();
	private final Set<String> ignoredFinderListeners = new HashSet<String>();
	private final Set<String> ignoredInsertionEvents = new HashSet<String>();
	private final String globalID;
	private boolean interrupted;

	private JapeSession(String globalID) {
		this.globalID = globalID;
	}

	public static SessionHandle open() {
		return open((String) null);
	}

	public static SessionHandle open(String description) {
		JapeSession session = CURRENT.get();
		boolean created = false;
		if (session == null) {
			session = new JapeSession(description);
			CURRENT.set(session);
			created = true;
		}
		SessionHandle hnd = new SessionHandle(session, description);
		session.handles.add(hnd);
		if (created) {
			for (JapeSessionLifeCycle l : Jape.getSingleton().getSessionLifeCycles()) {
				l.onOpen(session);
			}
		}
		return hnd;
	}

	public static SessionHandle open(OpenProperties props) {
		SessionHandle hnd = open(props == null ? null : props.getDescription());
		if (props != null) {
			hnd.properties.putAll(props.getProperties());
		}
		return hnd;
	}

	public static SessionHandle openWithGlobalID(String globalID) {
		return open(globalID);
	}

	public static void close(SessionHandle hnd) {
		if (hnd == null || hnd.closed) {
			return;
		}
		JapeSession session = hnd.session;
		hnd.closed = true;
		session.handles.remove(hnd);
		if (session.handles.isEmpty()) {
			for (JapeSessionLifeCycle l : Jape.getSingleton().getSessionLifeCycles()) {
				l.beforeClose(session);
			}
			if (CURRENT.get() == session) {
				CURRENT.remove();
			}
			for (Runnable r : session.closeListeners) {
				r.run();
			}
			TransactionManager tm = TransactionManager.current();
			if (!tm.isActive()) {
				tm.release();
			}
			for (JapeSessionLifeCycle l : Jape.getSingleton().getSessionLifeCycles()) {
				l.afterClose(session);
			}
		}
	}

	/** Closes every handle of the current session at once. */
	public static void closeNow() {
		JapeSession session = CURRENT.get();
		if (session == null) {
			return;
		}
		for (SessionHandle h : new ArrayList<SessionHandle>(session.handles)) {
			close(h);
		}
	}

	public static JapeSession getCurrentSession() {
		return CURRENT.get();
	}

	public static boolean hasCurrentSession() {
		return CURRENT.get() != null;
	}

	public String getGlobalID() {
		return globalID;
	}

	public SessionHandle getTopMostHandle() {
		return handles.isEmpty() ? null : handles.get(0);
	}

	public boolean hasTransaction() {
		return TransactionManager.current().isActive();
	}

	public void cleanContextTransaction() {
		txProperties.clear();
	}

	public void addTxProperty(String name, Object value) {
		txProperties.put(name, value);
	}

	public Object getTxProperty(String name) {
		return txProperties.get(name);
	}

	private final List<Runnable> closeListeners = new ArrayList<Runnable>();
	private final Set<String> pessimisticLockEntities = new HashSet<String>();
	private final Set<String> calculatedFieldsOff = new HashSet<String>();

	/** Runs when the session closes (its last handle). */
	public void addCloseListener(Runnable listener) {
		closeListeners.add(listener);
	}

	public void addPessimisticLockEntity(String entity) {
		pessimisticLockEntities.add(entity);
	}

	public boolean isPessimisticLockEntity(String entity) {
		return pessimisticLockEntities.contains(entity);
	}

	public void turnOffCalculatedFieldByGroup(String entity, String group) {
		calculatedFieldsOff.add(entity + "#" + group);
	}

	public boolean isCalculatedFieldGroupOff(String entity, String group) {
		return calculatedFieldsOff.contains(entity + "#" + group);
	}

	public void registryAsUnpluggedVO(String key, Object vo) {
		unpluggedVOs.put(key, vo);
	}

	public Object getUnpluggedVO(String key) {
		return unpluggedVOs.get(key);
	}

	public boolean isIgnoringFinderListener(String entityName) {
		return ignoredFinderListeners.contains(entityName);
	}

	public static boolean isIgnoringInsertionEvents(String entityName) {
		JapeSession s = CURRENT.get();
		return s != null && s.ignoredInsertionEvents.contains(entityName);
	}

	public static void ignoreInsertionEntityEvents(String entityName) {
		JapeSession s = CURRENT.get();
		if (s != null) {
			s.ignoredInsertionEvents.add(entityName);
		}
	}

	public static int getInterruptionType() {
		JapeSession s = CURRENT.get();
		return s != null && s.interrupted ? s.interruptionType : 0;
	}

	public static boolean isInterrupted() {
		JapeSession s = CURRENT.get();
		return s != null && s.interrupted;
	}

	private int interruptionType;

	public void interrupt() {
		interrupt(1);
	}

	public void interrupt(int type) {
		interrupted = true;
		interruptionType = type;
	}

	// ---------------------------------------------------------------- properties

	private static Map<String, Object> writableProperties() {
		JapeSession s = CURRENT.get();
		if (s == null || s.handles.isEmpty()) {
			return NO_SESSION_PROPERTIES.get();
		}
		return s.handles.get(0).properties;
	}

	public static void putProperty(String name, Object value) {
		writableProperties().put(name, value);
	}

	public static Object removeProperty(String name) {
		Object old = NO_SESSION_PROPERTIES.get().remove(name);
		JapeSession s = CURRENT.get();
		if (s == null) {
			return old;
		}
		for (int i = s.handles.size() - 1; i >= 0; i--) {
			Map<String, Object> p = s.handles.get(i).properties;
			if (p.containsKey(name)) {
				Object v = p.remove(name);
				if (old == null) {
					old = v;
				}
			}
		}
		return old;
	}

	public static Object getProperty(String name) {
		JapeSession s = CURRENT.get();
		if (s != null) {
			for (int i = s.handles.size() - 1; i >= 0; i--) {
				Map<String, Object> p = s.handles.get(i).properties;
				if (p.containsKey(name)) {
					return p.get(name);
				}
			}
		}
		return NO_SESSION_PROPERTIES.get().get(name);
	}

	public static Object getProperty(String name, Object defaultValue) {
		Object v = getProperty(name);
		return v == null ? defaultValue : v;
	}

	public static Map<String, Object> getProperties() {
		Map<String, Object> all = new LinkedHashMap<String, Object>(NO_SESSION_PROPERTIES.get());
		JapeSession s = CURRENT.get();
		if (s != null) {
			for (SessionHandle h : s.handles) {
				all.putAll(h.properties);
			}
		}
		return all;
	}

	public static boolean getPropertyAsBoolean(String name, boolean defaultValue) {
		Object v = getProperty(name);
		if (v == null) {
			return defaultValue;
		}
		return toBoolean(v);
	}

	/** The property as a Boolean; the default when it is not set (FALSE when the default is null). */
	public static Boolean getPropertyAsBoolean(String name, Boolean defaultValue) {
		Object v = getProperty(name);
		if (v == null) {
			return defaultValue != null ? defaultValue : Boolean.FALSE;
		}
		return Boolean.valueOf(toBoolean(v));
	}

	public static boolean getPropertyAsBoolean(String name, Object defaultValue) {
		Object v = getProperty(name);
		if (v == null) {
			v = defaultValue;
		}
		return v != null && toBoolean(v);
	}

	static boolean toBoolean(Object v) {
		if (v instanceof Boolean) {
			return ((Boolean) v).booleanValue();
		}
		String s = v.toString().trim();
		return "S".equalsIgnoreCase(s) || "true".equalsIgnoreCase(s) || "1".equals(s);
	}

	public static String getPropertyAsString(String name) {
		Object v = getProperty(name);
		return v == null ? null : v.toString();
	}

	public static BigDecimal getPropertyAsBigDecimal(String name) {
		return toBigDecimal(getProperty(name));
	}

	static BigDecimal toBigDecimal(Object v) {
		if (v == null || v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof Number) {
			return new BigDecimal(v.toString());
		}
		String s = v.toString().trim();
		return s.isEmpty() ? null : new BigDecimal(s);
	}

	public static Object getRequiredProperty(String name) {
		Object v = getProperty(name);
		if (v == null) {
			throw new IllegalStateException("Propriedade de sessão obrigatória não informada: " + name);
		}
		return v;
	}

	public static BigDecimal getRequiredPropertyAsBigDecimal(String name) {
		return toBigDecimal(getRequiredProperty(name));
	}

	public static boolean getRequiredPropertyAsBoolean(String name) {
		return toBoolean(getRequiredProperty(name));
	}

	// ---------------------------------------------------------------- transaction cache

	public static void putOnTXCache(Object key, Object value) {
		TransactionManager.current().getTxCache().put(key, value);
	}

	public static TXCacheEntry getFromTXCache(Object key) {
		Map<Object, Object> cache = TransactionManager.current().getTxCache();
		if (!cache.containsKey(key)) {
			return null;
		}
		return new TXCacheEntry(cache.get(key));
	}

	// ---------------------------------------------------------------- transactions

	/** Runs the block in the transaction of the thread, starting (and ending) one when none is open. */
	public static void execEnsuringTX(TXBlock block) throws Exception {
		runInTX(block, null);
	}

	/**
	 * Joins the thread's transaction, or runs the block in a new one. A TXBlockRedoable in a new transaction
	 * is run again (after beforeRedo) when the database reports a deadlock or lock time-out. A block that throws
	 * CanceledTransactionException has its work rolled back (the new transaction, or its part of the running one),
	 * and the call returns.
	 */
	static void runInTX(TXBlock block, Runnable beforeRedo) throws Exception {
		TransactionManager tm = TransactionManager.current();
		if (tm.isActive()) {
			java.sql.Savepoint savepoint = tm.getConnection().setSavepoint();
			try {
				block.doWithTx();
			} catch (CanceledTransactionException canceled) {
				// the block cancels its part of the running transaction
				tm.getConnection().rollback(savepoint);
			}
			return;
		}
		for (int attempt = 1;; attempt++) {
			tm.begin();
			try {
				block.doWithTx();
			} catch (CanceledTransactionException canceled) {
				// the block cancels its own transaction: rolled back, and the caller goes on
				tm.rollback();
				return;
			} catch (Throwable t) {
				tm.rollback();
				if (block instanceof TXBlockRedoable && attempt < MAX_REDO && t instanceof Exception
						&& br.com.meldaria.jape.dao.TXLock.isDatabaseDeadLockException((Exception) t)) {
					if (beforeRedo != null) {
						beforeRedo.run();
					}
					continue;
				}
				if (t instanceof Exception) {
					throw (Exception) t;
				}
				throw (Error) t;
			}
			tm.commit();
			return;
		}
	}

	private static final int MAX_REDO = 3;

	/** Runs the body in a new transaction on its own connection, committed when it returns. */
	public static Object execWithAutonomousTX(NewTXBody body) throws Exception {
		TransactionManager old = TransactionManager.suspend();
		try {
			TransactionManager tm = TransactionManager.current();
			tm.begin();
			Object result;
			try {
				result = body.run();
			} catch (Throwable t) {
				tm.rollback();
				if (t instanceof Exception) {
					throw (Exception) t;
				}
				throw (Error) t;
			}
			tm.commit();
			return result;
		} finally {
			TransactionManager.resume(old);
		}
	}

	/** Opens a JDBC connection of its own (the caller closes it). */
	public static Connection openJDBCConnection(String dataSourceName, DataSource dataSource) throws SQLException {
		if (dataSource != null) {
			return dataSource.getConnection();
		}
		return Jape.getSingleton().openConnection();
	}

	/** The transaction of the current thread as a javax.transaction.Transaction (started when none is open). */
	public static Transaction currentTransaction() throws SQLException {
		TransactionManager tm = TransactionManager.current();
		tm.begin();
		return new JdbcTransaction(tm);
	}

	// ---------------------------------------------------------------- nested types

	public static class SessionHandle {
		private final JapeSession session;
		private final String description;
		final Map<String, Object> properties = new HashMap<String, Object>();
		private boolean closed;
		private int priorityLevel;
		private boolean canTimeout = true;
		private int findersMaxRows = -1;
		private boolean reuseJDBCConnection = true;
		private long sessionTimeout;
		private Runnable txBeforeRedoAction;
		private String statementCacheKey;

		SessionHandle(JapeSession session, String description) {
			this.session = session;
			this.description = description;
		}

		public JapeSession getSession() {
			return session;
		}

		public String getDescription() {
			return description;
		}

		/** Runs the block in a transaction; true when it completed. */
		public boolean execWithTX(TXBlock block) throws Exception {
			runInTX(block, txBeforeRedoAction);
			return true;
		}

		public void execEnsuringTX(TXBlock block) throws Exception {
			runInTX(block, txBeforeRedoAction);
		}

		/** Runs the block outside a transaction of its own (in the caller's, if any). */
		public void execWithFakeTX(TXBlock block) throws Exception {
			block.doWithTx();
		}

		/** Starts a transaction on the thread's connection; commit or roll back through the result. */
		public Transaction beginTransaction() throws SQLException {
			TransactionManager tm = TransactionManager.current();
			tm.begin();
			return new JdbcTransaction(tm);
		}

		/** Ends the transaction of the thread for this handle: its work is committed. */
		public void suspendCurrentTransaction() throws Exception {
			TransactionManager.current().commit();
		}

		public void setPriorityLevel(int level) {
			this.priorityLevel = level;
		}

		public int getPriorityLevel() {
			return priorityLevel;
		}

		public void setCanTimeout(boolean canTimeout) {
			this.canTimeout = canTimeout;
		}

		public boolean isCanTimeout() {
			return canTimeout;
		}

		public void setFindersMaxRows(int maxRows) {
			this.findersMaxRows = maxRows;
		}

		public int getFindersMaxRows() {
			return findersMaxRows;
		}

		public void setReuseJDBCConnection(boolean reuse) {
			this.reuseJDBCConnection = reuse;
		}

		public boolean isReuseJDBCConnection() {
			return reuseJDBCConnection;
		}

		public void setSessionTimeout(long timeout) {
			this.sessionTimeout = timeout;
		}

		public long getSessionTimeout() {
			return sessionTimeout;
		}

		public void setTxBeforeRedoAction(Runnable action) {
			this.txBeforeRedoAction = action;
		}

		public void registryStatementCacheTo(String key) {
			this.statementCacheKey = key;
		}

		public String getStatementCacheKey() {
			return statementCacheKey;
		}

		public void addIgnoreFinderListener(String entityName) {
			session.ignoredFinderListeners.add(entityName);
		}

		public boolean isClosed() {
			return closed;
		}
	}

	private static class JdbcTransaction implements Transaction {
		private final TransactionManager tm;
		private final List<Synchronization> syncs = new ArrayList<Synchronization>();

		JdbcTransaction(TransactionManager tm) {
			this.tm = tm;
		}

		public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SecurityException, SystemException {
			for (Synchronization s : syncs) {
				s.beforeCompletion();
			}
			try {
				tm.commit();
			} catch (Exception e) {
				RollbackException re = new RollbackException(e.getMessage());
				re.initCause(e);
				throw re;
			}
			for (Synchronization s : syncs) {
				s.afterCompletion(Status.STATUS_COMMITTED);
			}
		}

		public boolean delistResource(XAResource res, int flag) {
			return false;
		}

		public boolean enlistResource(XAResource res) {
			return false;
		}

		public int getStatus() {
			return tm.isActive() ? Status.STATUS_ACTIVE : Status.STATUS_NO_TRANSACTION;
		}

		public void registerSynchronization(Synchronization sync) {
			syncs.add(sync);
		}

		public void rollback() {
			tm.rollback();
			for (Synchronization s : syncs) {
				s.afterCompletion(Status.STATUS_ROLLEDBACK);
			}
		}

		public void setRollbackOnly() {
			tm.rollback();
		}
	}

	public interface TXBlock {
		void doWithTx() throws Exception;
	}

	public interface NewTXBody {
		Object run() throws Exception;
	}

	public interface TXBlockRedoable extends TXBlock {
	}

	public static class TXCacheEntry {
		private final Object value;

		public TXCacheEntry(Object value) {
			this.value = value;
		}

		public Object get() {
			return value;
		}
	}

	public static class OpenProperties {
		private String description;
		private final Map<String, Object> properties = new HashMap<String, Object>();

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public void setProperty(String name, Object value) {
			properties.put(name, value);
		}

		public Map<String, Object> getProperties() {
			return properties;
		}

		private final Map<String, String> dataSourceTranslations = new HashMap<String, String>();

		/** Names the data source to use in place of another one in the session. */
		public OpenProperties addDataSourceTranslation(String from, String to) {
			dataSourceTranslations.put(from, to);
			return this;
		}

		public Map<String, String> getDataSourceTranslations() {
			return dataSourceTranslations;
		}
	}

	public static class CanceledTransactionException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public CanceledTransactionException() {
			super();
		}

		public CanceledTransactionException(String message) {
			super(message);
		}
	}
}
