// Stand-in for org.cranberry.project.SWInstance (licence and access-control helper of the maker, not served by any registry).
// Every licence or access check refuses; nothing is granted and no key is made.
package org.cranberry.project;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The servers known to the licence server and the messages broadcast to them. The licence server
 * is not there: no server is known and a broadcast reaches only the local log.
 */
public class SWInstance {

	public enum ServerInstance {
		ALL, CURRENT
	}

	public enum ServerStatus {
		ACTIVE, INACTIVE
	}

	public static class SWServer {

		private final String id;
		private final String name;
		private final boolean propagado;
		private final ServerStatus status;
		private final ServerInstance instance;
		private final Timestamp dhinc;

		public SWServer(String id, String name, boolean propagado, ServerStatus status, ServerInstance instance, Timestamp dhinc) {
			this.id = id;
			this.name = name;
			this.propagado = propagado;
			this.status = status;
			this.instance = instance;
			this.dhinc = dhinc;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public boolean isPropagado() {
			return propagado;
		}

		public ServerStatus getStatus() {
			return status;
		}

		public ServerInstance getInstance() {
			return instance;
		}

		public Timestamp getDhinc() {
			return dhinc;
		}
	}

	private static final SWInstance INSTANCE = new SWInstance();

	private final Collection<SWServer> servers = new ArrayList<SWServer>();

	private SWInstance() {
	}

	public static SWInstance getInstance() {
		return INSTANCE;
	}

	public Collection<SWServer> getServers(ServerInstance which) {
		Collection<SWServer> ret = new ArrayList<SWServer>();
		for (SWServer s : servers) {
			if (which == ServerInstance.ALL || s.getInstance() == which) {
				ret.add(s);
			}
		}
		return ret;
	}

	public void broadcast(String key, String value) {
		CBLogger.info("broadcast " + key + "=" + value + " to " + servers.size() + " server(s)");
	}
}
