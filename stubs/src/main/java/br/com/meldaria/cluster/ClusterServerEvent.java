// Stand-in for br.com.meldaria.cluster.ClusterServerEvent (the maker's cluster library, not served by any registry).
// No cluster server here: this machine is the only node, and maps, locks and events stay in this process.
package br.com.meldaria.cluster;

/**
 * A change of this node's connection to the cluster.
 */
public class ClusterServerEvent {

	public enum ConnectionState {
		CONNECTED, DISCONNECTED
	}

	private final ConnectionState connectionState;

	public ClusterServerEvent(ConnectionState connectionState) {
		this.connectionState = connectionState;
	}

	public ConnectionState getConnectionState() {
		return connectionState;
	}
}
