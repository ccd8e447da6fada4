// Stand-in for br.com.meldaria.cluster.ClusterServerListener (the maker's cluster library, not served by any registry).
// No cluster server here: this machine is the only node, and maps, locks and events stay in this process.
package br.com.meldaria.cluster;

public interface ClusterServerListener {

	void clusterStateChanged(ClusterServerEvent evt);
}
