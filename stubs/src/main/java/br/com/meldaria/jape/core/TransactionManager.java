/*
 * Replacement for the transaction handling of the persistence layer: one JDBC connection per thread,
 * auto-commit outside a transaction, one JDBC transaction inside it.
 */
package br.com.meldaria.jape.core;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.event.TransactionContext;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TransactionManager {
	private static final ThreadLocal<TransactionManager> CURRENT = new ThreadLocal<TransactionManager>();

	private Connection conn;
	private boolean active;
	private long txId;
	private static long txCounter;
	private final Map<String, TransactionContext> touched = new LinkedHashMap<String, TransactionContext>();
	private final Map<Object, Object> txCache = new LinkedHashMap<Object, Object>();
	private final List<Runnable> onSuccess = new ArrayList<Runnable>();
	private final List<Runnable> onFailure = new ArrayList<Runnable>();
	private br.com.meldaria.jape.core.TransactionListener threadListener;

	private TransactionManager() {
	}

	public static TransactionManager current() {
		TransactionManager tm = CURRENT.get();
		if (tm == null) {
			tm = new TransactionManager();
			CURRENT.set(tm);
		}
		return tm;
	}

	/** Puts a new manager (own connection) on this thread; returns the one it replaces. */
	static TransactionManager suspend() {
		TransactionManager old = CURRENT.get();
		CURRENT.set(new TransactionManager());
		return old;
	}

	static void resume(TransactionManager old) {
		TransactionManager mine = CURRENT.get();
		if (mine != null && mine != old) {
			mine.release();
		}
		if (old == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(old);
		}
	}

	public Connection getConnection() throws SQLException {
		if (conn == null || conn.isClosed()) {
			conn = Jape.getSingleton().openConnection();
			conn.setAutoCommit(!active);
		}
		return conn;
	}

	public boolean hasConnection() {
		return conn != null;
	}

	public boolean isActive() {
		return active;
	}

	public String getTransactionId() {
		return active ? "TX" + txId : null;
	}

	public synchronized void begin() throws SQLException {
		if (active) {
			return;
		}
		getConnection().setAutoCommit(false);
		active = true;
		synchronized (TransactionManager.class) {
			txId = ++txCounter;
		}
		touched.clear();
		txCache.clear();
		threadListener();
		if (threadListener != null) {
			try {
				threadListener.onStartTx();
			} catch (Exception e) {
				throw new SQLException(e);
			}
		}
		for (Object l : Jape.getSingleton().getTransactionListeners()) {
			if (l instanceof br.com.meldaria.jape.core.TransactionListener) {
				try {
					((br.com.meldaria.jape.core.TransactionListener) l).onStartTx();
				} catch (Exception e) {
					throw new SQLException(e);
				}
			}
		}
	}

	/** The listener named in core.TransactionListener.txListenerName for this thread, if any. */
	private void threadListener() {
		String name = br.com.meldaria.jape.core.TransactionListener.txListenerName.get();
		if (name == null) {
			return;
		}
		if (threadListener != null && threadListener.getClass().getName().equals(name)) {
			return;
		}
		try {
			threadListener = (br.com.meldaria.jape.core.TransactionListener) Class.forName(name, true, Thread.currentThread().getContextClassLoader())
					.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("Listener de transação não pode ser criado: " + name, e);
		}
	}

	/** Notes that an entity was written in this transaction (its listeners get beforeCommit). */
	public TransactionContext touch(EntityDAO dao) {
		if (!active) {
			return null;
		}
		TransactionContext ctx = touched.get(dao.getEntityName());
		if (ctx == null) {
			ctx = new TransactionContext(dao);
			touched.put(dao.getEntityName(), ctx);
		}
		return ctx;
	}

	/** Runs after the commit of the current transaction (at once when none is open). */
	public void addOnSuccess(Runnable r) {
		if (!active) {
			r.run();
		} else {
			onSuccess.add(r);
		}
	}

	/** Runs after the rollback of the current transaction. */
	public void addOnFailure(Runnable r) {
		if (active) {
			onFailure.add(r);
		}
	}

	public Map<Object, Object> getTxCache() {
		return txCache;
	}

	public void commit() throws Exception {
		if (!active) {
			return;
		}
		boolean ok = false;
		try {
			String id = getTransactionId();
			List<Object> listeners = Jape.getSingleton().getTransactionListeners();
			List<TransactionContext> contexts = new ArrayList<TransactionContext>(touched.values());
			for (TransactionContext ctx : contexts) {
				for (Object l : listeners) {
					if (l instanceof br.com.meldaria.jape.event.TransactionListener) {
						((br.com.meldaria.jape.event.TransactionListener) l).beforeCommit(ctx);
					}
				}
				for (Object l : Jape.getSingleton().getEntityListeners(ctx.getDAO().getEntityName())) {
					if (l instanceof br.com.meldaria.jape.event.TransactionListener && !listeners.contains(l)) {
						((br.com.meldaria.jape.event.TransactionListener) l).beforeCommit(ctx);
					}
				}
			}
			threadListener();
			if (threadListener != null) {
				threadListener.beforeCommit();
			}
			for (Object l : listeners) {
				if (l instanceof br.com.meldaria.jape.core.TransactionListener) {
					((br.com.meldaria.jape.core.TransactionListener) l).beforeCommit();
				} else if (l instanceof ITransactionListener) {
					((ITransactionListener) l).beforeCommit(id);
				}
			}
			conn.commit();
			ok = true;
			List<Runnable> after = new ArrayList<Runnable>(onSuccess);
			end();
			for (Runnable r : after) {
				r.run();
			}
			for (Object l : listeners) {
				if (l instanceof ITransactionListener) {
					((ITransactionListener) l).afterCommit(id, 3);
				}
			}
		} finally {
			if (!ok) {
				rollback();
			}
		}
	}

	public void rollback() {
		if (!active) {
			return;
		}
		try {
			if (conn != null) {
				conn.rollback();
			}
		} catch (SQLException ignored) {
			// the connection is gone; nothing to undo
		}
		List<Runnable> after = new ArrayList<Runnable>(onFailure);
		end();
		for (Runnable r : after) {
			r.run();
		}
	}

	private void end() {
		active = false;
		threadListener = null;
		onSuccess.clear();
		onFailure.clear();
		touched.clear();
		txCache.clear();
		try {
			if (conn != null && !conn.isClosed()) {
				conn.setAutoCommit(true);
				clearTemporaryTables();
			}
		} catch (SQLException ignored) {
			// closed
		}
	}

	/**
	 * Oracle empties its global temporary tables (ON COMMIT DELETE ROWS, their default and the only kind
	 * the code creates) at the end of each transaction; the database standing in for it keeps their rows,
	 * so the rows left in them are removed here.
	 */
	private void clearTemporaryTables() throws SQLException {
		List<String> tables = new ArrayList<String>();
		Statement st = conn.createStatement();
		try {
			try {
				ResultSet rs = st.executeQuery("SELECT TABLE_SCHEMA, TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE = 'GLOBAL TEMPORARY'");
				while (rs.next()) {
					tables.add("\"" + rs.getString(1) + "\".\"" + rs.getString(2) + "\"");
				}
				rs.close();
			} catch (SQLException noInformationSchema) {
				return;
			}
			for (String table : tables) {
				st.executeUpdate("DELETE FROM " + table);
			}
		} finally {
			st.close();
		}
	}

	public void release() {
		boolean ended = active;
		rollback();
		if (conn != null && !ended) {
			try {
				if (!conn.isClosed()) {
					clearTemporaryTables();
				}
			} catch (SQLException ignored) {
				// closed
			}
		}
		if (conn != null) {
			Jape.getSingleton().closeConnection(conn);
			conn = null;
		}
	}
}
