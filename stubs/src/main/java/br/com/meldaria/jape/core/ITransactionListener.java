/*
 * Replacement for the persistence layer interface br.com.meldaria.jape.core.ITransactionListener.
 */
package br.com.meldaria.jape.core;

public interface ITransactionListener {
	void beforeCommit(String transactionId);

	void afterCommit(String transactionId, int transactionStatus);
}
