// Stand-in for br.com.meldaria.skw.environment.upd.SystemUpd (the maker's application-server environment library, not served by any registry).
package br.com.meldaria.skw.environment.upd;

import java.io.File;

import br.com.meldaria.skw.environment.servers.Server;

/**
 * Installs a system update package into the application server. The application server is not
 * part of this build: a run ends with status Fail and tells the message handler why.
 */
public class SystemUpd implements Runnable {

	public enum UpdaterStatus {
		Waiting, Running, Success, Fail, Abort
	}

	private final Server server;
	private final File pkgFile;
	private final MsgHandler msgHandler;
	private Runnable onFinish;
	private volatile UpdaterStatus status = UpdaterStatus.Waiting;

	public SystemUpd(Server server, File pkgFile, MsgHandler msgHandler, Object options) {
		this.server = server;
		this.pkgFile = pkgFile;
		this.msgHandler = msgHandler;
	}

	public void setOnFinish(Runnable onFinish) {
		this.onFinish = onFinish;
	}

	public UpdaterStatus getStatus() {
		return status;
	}

	public void run() {
		status = UpdaterStatus.Running;
		try {
			if (msgHandler != null) {
				msgHandler.showMsg(MsgHandler.MsgType.ERROR,
						"System updates are installed by the application server, which this build does not include: " + pkgFile + " not installed in " + server.getHome(), null);
			}
			status = UpdaterStatus.Fail;
		} finally {
			if (onFinish != null) {
				onFinish.run();
			}
		}
	}
}
