/*
 * Replacement for the persistence layer interface br.com.meldaria.jape.core.TransactionListener.
 */
package br.com.meldaria.jape.core;

public interface TransactionListener {
	/** Class name of a listener to run for the transactions of this thread (set by the code). */
	ThreadLocal<String> txListenerName = new ThreadLocal<String>();

	void onStartTx() throws Exception;

	void beforeCommit() throws Exception;
}
