// Stand-in for br.com.meldaria.skw.environment.upd.module.DeploymentFilterClient (the maker's application-server environment library, not served by any registry).
package br.com.meldaria.skw.environment.upd.module;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import br.com.meldaria.skw.environment.servers.Server;

/**
 * Tells the application server's request filter the deployment state of a module. With no
 * application server, the state is kept in conf/module-status.properties of the server home.
 */
public class DeploymentFilterClient {

	public enum DeploymentStatus {
		DEPLOYING, DEPLOYED, FAILED, UNDEPLOYED
	}

	private DeploymentFilterClient() {
	}

	public static synchronized void changeModuleStatus(String module, DeploymentStatus status, Server server) throws IOException {
		File f = new File(server.getConfigDir(), "module-status.properties");
		Properties p = new Properties();
		if (f.isFile()) {
			InputStream in = new FileInputStream(f);
			try {
				p.load(in);
			} finally {
				in.close();
			}
		}
		p.setProperty(module, status.name());
		f.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(f);
		try {
			p.store(out, "module deployment states");
		} finally {
			out.close();
		}
	}
}
