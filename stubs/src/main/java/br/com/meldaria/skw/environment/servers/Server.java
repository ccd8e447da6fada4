// Replacement for br.com.meldaria.skw.environment.servers.Server (the maker's application-server environment library, not served by any registry).
package br.com.meldaria.skw.environment.servers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.upd.MsgHandler;

/**
 * The application server installation: its home folder (system property "skw.server.home", else
 * "jboss.home.dir", else the working folder), configuration folder (home/conf), deployment folder
 * (home/deploy), the system's ear (system property "skw.system.ear", default "meldaria.ear") and its
 * HTTP port (system property "skw.http.port", default 8080). Its database pool settings are in
 * home/conf/datasource.properties.
 */
public class Server {

	public enum DeployFileOperation {
		COPY, MOVE
	}

	/**
	 * The server's ports.
	 */
	public static class PortInfo {
		private final int httpPort;

		public PortInfo(int httpPort) {
			this.httpPort = httpPort;
		}

		public int getHttpPort() {
			return httpPort;
		}
	}

	private final File home;
	private DataSource dataSource;

	private Server(File home) {
		this.home = home;
	}

	public static Server instance() {
		String h = System.getProperty("skw.server.home", System.getProperty("jboss.home.dir", System.getProperty("user.dir")));
		return new Server(new File(h));
	}

	public static Server instance(File home) {
		return home == null || home.getPath().equals("null") ? instance() : new Server(home);
	}

	public static Server instanceCurrent() {
		return instance();
	}

	public File getHome() {
		return home;
	}

	public File getConfigDir() {
		return new File(home, "conf");
	}

	public File getDeploymentDir() {
		return new File(home, "deploy");
	}

	/**
	 * The system's ear in the deployment folder, or null when it is not there.
	 */
	public File getSystemEar() {
		File f = new File(getDeploymentDir(), System.getProperty("skw.system.ear", "meldaria.ear"));
		return f.exists() ? f : null;
	}

	public PortInfo getPortInfo() {
		return new PortInfo(Integer.getInteger("skw.http.port", 8080));
	}

	public void loadDataSource(MsgHandler msgHandler) throws IOException {
		File f = new File(getConfigDir(), "datasource.properties");
		if (!f.isFile() && msgHandler != null) {
			msgHandler.showMsg(MsgHandler.MsgType.WARN, "No datasource settings in " + f + ": defaults used", null);
		}
		dataSource = DataSource.load(f);
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	/**
	 * Puts the file in the deployment folder under the given name.
	 */
	public File deploy(File file, String name, DeployFileOperation operation) throws IOException {
		File target = new File(getDeploymentDir(), name);
		getDeploymentDir().mkdirs();
		if (operation == DeployFileOperation.MOVE) {
			Files.move(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} else {
			Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return target;
	}

	public void removeDeployedFile(File file) throws IOException {
		File target = file.isAbsolute() ? file : new File(getDeploymentDir(), file.getName());
		if (!target.getCanonicalPath().startsWith(getDeploymentDir().getCanonicalPath())) {
			throw new IOException(file + " is not in the deployment folder");
		}
		br.com.meldaria.skw.environment.utils.FileUtil.delete(target);
	}
}
