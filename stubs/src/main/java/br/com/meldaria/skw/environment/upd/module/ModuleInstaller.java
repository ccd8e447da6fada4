// Stand-in for br.com.meldaria.skw.environment.upd.module.ModuleInstaller (the maker's application-server environment library, not served by any registry).
package br.com.meldaria.skw.environment.upd.module;

import java.sql.Connection;

import br.com.meldaria.skw.environment.servers.Server;
import br.com.meldaria.skw.environment.upd.MsgHandler;
import br.com.meldaria.skw.environment.upd.Pkg;

/**
 * Installs a module package into the application server. The application server is not part of
 * this build: run() refuses, after telling the message handler.
 */
public class ModuleInstaller implements Runnable {

	private final Pkg pkg;
	private final Server server;
	private final MsgHandler msgHandler;
	private boolean waitBootloader;
	private int timeoutInMinutes;
	private ModuleBinaryListener moduleBinListener;

	public ModuleInstaller(Pkg pkg, Server server, MsgHandler msgHandler, Connection connection) {
		this.pkg = pkg;
		this.server = server;
		this.msgHandler = msgHandler;
	}

	public void setWaitBootloader(boolean waitBootloader) {
		this.waitBootloader = waitBootloader;
	}

	public void setTimeoutInMinutes(int timeoutInMinutes) {
		this.timeoutInMinutes = timeoutInMinutes;
	}

	public void setModuleBinListener(ModuleBinaryListener moduleBinListener) {
		this.moduleBinListener = moduleBinListener;
	}

	public void run() {
		String msg = "Modules are installed by the application server, which this build does not include: " + pkg.getFile() + " not installed in "
				+ server.getDeploymentDir() + (waitBootloader ? " (would wait " + timeoutInMinutes + " min)" : "")
				+ (moduleBinListener == null ? "" : "; no listener told");
		if (msgHandler != null) {
			msgHandler.showMsg(MsgHandler.MsgType.ERROR, msg, null);
		}
		throw new UnsupportedOperationException(msg);
	}
}
