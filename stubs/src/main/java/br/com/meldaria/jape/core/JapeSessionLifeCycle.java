/*
 * Replacement for the persistence layer interface br.com.meldaria.jape.core.JapeSessionLifeCycle.
 */
package br.com.meldaria.jape.core;

public interface JapeSessionLifeCycle {
	void onOpen(JapeSession session);

	void beforeClose(JapeSession session);

	void afterClose(JapeSession session);

	String getUserID();
}
