// Stand-in for br.com.meldaria.cluster.ClusterClient (the maker's cluster library, not served by any registry).
// No cluster server here: this machine is the only node, and maps, locks and events stay in this process.
package br.com.meldaria.cluster;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import br.com.meldaria.cluster.util.Log;

/**
 * This node's side of the event bus.
 */
public class ClusterClient {

	private final Map<String, List<ClusterEventProcessor>> processors = new ConcurrentHashMap<String, List<ClusterEventProcessor>>();
	private volatile boolean initialized;

	ClusterClient() {
	}

	public void addEventProcessor(String action, ClusterEventProcessor processor) {
		List<ClusterEventProcessor> l = processors.get(action);
		if (l == null) {
			processors.putIfAbsent(action, new CopyOnWriteArrayList<ClusterEventProcessor>());
			l = processors.get(action);
		}
		l.add(processor);
		initialized = true;
	}

	public boolean isInitialized() {
		return initialized;
	}

	void deliver(Event event) {
		List<ClusterEventProcessor> l = processors.get(event.getAction());
		if (l == null || l.isEmpty()) {
			Log.info("no processor for cluster event ", event);
			return;
		}
		for (ClusterEventProcessor p : l) {
			try {
				p.process(event);
			} catch (RuntimeException e) {
				Log.error("cluster event processor failed: " + event, e);
			}
		}
	}
}
