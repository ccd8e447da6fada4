/*
 * Replacement for the persistence layer interface br.com.meldaria.jape.core.TransactionListener.
 */
package br.com.meldaria.jape.core;

public interface TransactionListener {
	void onStartTx() throws Exception;

	void beforeCommit() throws Exception;
}
