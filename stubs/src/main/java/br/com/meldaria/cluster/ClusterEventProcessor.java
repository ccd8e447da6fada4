// Stand-in for br.com.meldaria.cluster.ClusterEventProcessor (the maker's cluster library, not served by any registry).
// No cluster server here: this machine is the only node, and maps, locks and events stay in this process.
package br.com.meldaria.cluster;

/**
 * Handles the events of one action.
 */
public interface ClusterEventProcessor {

	void process(Event event);
}
