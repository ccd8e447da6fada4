// Replacement for br.com.meldaria.skw.environment.upd.MsgHandler (the maker's application-server environment library, not served by any registry).
package br.com.meldaria.skw.environment.upd;

/**
 * Receives the messages of installers and checks.
 */
public interface MsgHandler {

	enum MsgType {
		DEBUG, LOG, INFO, WARN, ERROR
	}

	void showMsg(MsgType type, String message, Throwable cause);

	default void showMsg(MsgType type, String message) {
		showMsg(type, message, null);
	}
}
