// Stand-in for br.com.meldaria.cluster.ClusterMap (the maker's cluster library, not served by any registry).
// No cluster server here: this machine is the only node, and maps, locks and events stay in this process.
package br.com.meldaria.cluster;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A named map shared by the nodes; here by this process.
 */
public class ClusterMap<K, V> extends ConcurrentHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	private final String name;

	public ClusterMap(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
