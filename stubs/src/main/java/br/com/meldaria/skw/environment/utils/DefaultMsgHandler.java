// Replacement for br.com.meldaria.skw.environment.utils.DefaultMsgHandler (the maker's application-server environment library, not served by any registry).
package br.com.meldaria.skw.environment.utils;

import br.com.meldaria.skw.environment.upd.MsgHandler;

/**
 * Writes the messages to standard output (warnings and errors to standard error).
 */
public class DefaultMsgHandler implements MsgHandler {

	public DefaultMsgHandler() {
	}

	public void showMsg(MsgType type, String message, Throwable cause) {
		java.io.PrintStream out = (type == MsgType.WARN || type == MsgType.ERROR) ? System.err : System.out;
		out.println("[" + type + "] " + message);
		if (cause != null) {
			cause.printStackTrace(out);
		}
	}
}
