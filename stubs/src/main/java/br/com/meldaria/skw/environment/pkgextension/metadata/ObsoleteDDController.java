// Stand-in for br.com.meldaria.skw.environment.pkgextension.metadata.ObsoleteDDController (the maker's application-server environment library, not served by any registry).
package br.com.meldaria.skw.environment.pkgextension.metadata;

import java.sql.Connection;

import br.com.meldaria.skw.environment.upd.MsgHandler;

/**
 * Removal of an add-on's data-dictionary entries, a step of the application server's add-on
 * uninstall; not part of this build, so refused.
 */
public class ObsoleteDDController {

	private ObsoleteDDController() {
	}

	public static void markAllAsObsolete(Connection connection, String addonId) {
		throw new UnsupportedOperationException("Add-on uninstall is done by the application server, not in this build (" + addonId + ")");
	}

	public static void deleteObsoletes(MsgHandler msgHandler, Connection connection) {
		String msg = "Add-on uninstall is done by the application server, not in this build";
		if (msgHandler != null) {
			msgHandler.showMsg(MsgHandler.MsgType.ERROR, msg, null);
		}
		throw new UnsupportedOperationException(msg);
	}
}
