/*
 * Replacement for the persistence layer interface br.com.meldaria.jape.event.TransactionListener.
 * Called before the commit, once per entity written in the transaction.
 */
package br.com.meldaria.jape.event;

public interface TransactionListener {
	/** Name of the transaction listener running on this thread (set by the listeners themselves). */
	ThreadLocal<String> txListenerName = new ThreadLocal<String>();

	void beforeCommit(TransactionContext context) throws Exception;
}
