/*
 * Replacement for the persistence layer class br.com.meldaria.jape.util.TXManagerUtil.
 * The transaction of the current thread seen through javax.transaction, and actions run after its end.
 */
package br.com.meldaria.jape.util;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.TransactionManager;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

public class TXManagerUtil {
	private static final ThreadTransactionManager MANAGER = new ThreadTransactionManager();

	public static javax.transaction.TransactionManager lookup() {
		return MANAGER;
	}

	public static boolean hasActiveTX() {
		return TransactionManager.current().isActive();
	}

	/** Runs after the current transaction commits (at once when there is none). */
	public static void addOnSucessListener(Runnable listener) {
		TransactionManager.current().addOnSuccess(listener);
	}

	/** Runs after the current transaction rolls back. */
	public static void addOnFailureListener(Runnable listener) {
		TransactionManager.current().addOnFailure(listener);
	}

	private static final class ThreadTransactionManager implements javax.transaction.TransactionManager {
		public void begin() throws NotSupportedException, SystemException {
			try {
				TransactionManager.current().begin();
			} catch (java.sql.SQLException e) {
				SystemException se = new SystemException(e.getMessage());
				se.initCause(e);
				throw se;
			}
		}

		public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SecurityException, SystemException {
			try {
				TransactionManager.current().commit();
			} catch (Exception e) {
				RollbackException re = new RollbackException(e.getMessage());
				re.initCause(e);
				throw re;
			}
		}

		public int getStatus() {
			return TransactionManager.current().isActive() ? Status.STATUS_ACTIVE : Status.STATUS_NO_TRANSACTION;
		}

		public Transaction getTransaction() throws SystemException {
			if (!TransactionManager.current().isActive()) {
				return null;
			}
			try {
				return JapeSession.currentTransaction();
			} catch (java.sql.SQLException e) {
				throw new SystemException(e.getMessage());
			}
		}

		public void resume(Transaction tx) throws InvalidTransactionException {
			if (tx == null) {
				throw new InvalidTransactionException("Nenhuma transação para retomar.");
			}
		}

		public void rollback() {
			TransactionManager.current().rollback();
		}

		/**
		 * Rolls back at once here, unlike JTA, where setRollbackOnly only marks the transaction so
		 * it can end only in rollback.
		 */
		public void setRollbackOnly() {
			TransactionManager.current().rollback();
		}

		public void setTransactionTimeout(int seconds) {
			// transactions here have no time limit: the value is not kept
			if (seconds < 0) {
				throw new IllegalArgumentException("timeout < 0");
			}
		}

		/**
		 * Hands back the transaction but leaves it bound to the thread, unlike JTA, where suspend
		 * detaches it; resume binds nothing either.
		 */
		public Transaction suspend() throws SystemException {
			return getTransaction();
		}
	}
}
