// Stand-in for br.com.meldaria.cluster.ClusterServer (the maker's cluster library, not served by any registry).
// No cluster server here: this machine is the only node, and maps, locks and events stay in this process.
package br.com.meldaria.cluster;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This node: its runtime information and its listeners.
 */
public class ClusterServer {

	private final List<ClusterServerListener> listeners = new CopyOnWriteArrayList<ClusterServerListener>();

	ClusterServer() {
	}

	public void addServerListener(ClusterServerListener listener) {
		listeners.add(listener);
	}

	/**
	 * Tells the listeners that this node joined (the only node, so at once).
	 */
	public void connect() {
		ClusterServerEvent evt = new ClusterServerEvent(ClusterServerEvent.ConnectionState.CONNECTED);
		for (ClusterServerListener l : listeners) {
			l.clusterStateChanged(evt);
		}
	}

	public Map<Object, Object> getRuntimeInfo() {
		return ClusterFactory.getDistributedMap("snk.cluster.runtime.info");
	}

	/**
	 * Records this node as the one that runs the jobs.
	 */
	public void setupRuntimeInfo() {
		Map<Object, Object> info = getRuntimeInfo();
		String node = localAddress();
		info.put("snk.cluster.local.node.address", node);
		info.put("snk.cluster.job.executing.node", node);
	}

	/** True when this node has company in the cluster: never here. */
	public boolean isServerOnCluster() {
		return false;
	}

	private static String localAddress() {
		try {
			return InetAddress.getLoopbackAddress().getHostAddress() + ":" + System.getProperty("snk.cluster.node.uuid", "local");
		} catch (RuntimeException e) {
			return "local";
		}
	}
}
