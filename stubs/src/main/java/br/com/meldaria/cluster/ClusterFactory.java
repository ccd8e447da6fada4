// Stand-in for br.com.meldaria.cluster.ClusterFactory (the maker's cluster library, not served by any registry).
// No cluster server here: this machine is the only node, and maps, locks and events stay in this process.
package br.com.meldaria.cluster;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Entry point of the cluster library. A cluster is configured when the system property
 * "skw.cluster.configured" is "true"; even then this build has one node, this process.
 */
public class ClusterFactory {

	/**
	 * Named locks shared by the nodes (here, by the threads of this process).
	 */
	public static class ClusterLock {

		private final Map<String, ReentrantLock> locks = new ConcurrentHashMap<String, ReentrantLock>();

		private ReentrantLock get(String key) {
			ReentrantLock l = locks.get(key);
			if (l == null) {
				locks.putIfAbsent(key, new ReentrantLock());
				l = locks.get(key);
			}
			return l;
		}

		public void lock(String key) {
			get(key).lock();
		}

		public boolean tryLock(String key, long timeoutMillis) throws InterruptedException {
			return get(key).tryLock(timeoutMillis, TimeUnit.MILLISECONDS);
		}

		public void release(String key) {
			ReentrantLock l = locks.get(key);
			if (l != null && l.isHeldByCurrentThread()) {
				l.unlock();
			}
		}
	}

	private static final Map<String, ClusterMap<?, ?>> MAPS = new ConcurrentHashMap<String, ClusterMap<?, ?>>();
	private static final ClusterLock LOCK = new ClusterLock();
	private static final ClusterClient CLIENT = new ClusterClient();
	private static final ClusterServer SERVER = new ClusterServer();

	private ClusterFactory() {
	}

	public static boolean isClusterConfigured() {
		return Boolean.getBoolean("skw.cluster.configured");
	}

	@SuppressWarnings("unchecked")
	public static <K, V> ClusterMap<K, V> getDistributedMap(String name) {
		ClusterMap<?, ?> m = MAPS.get(name);
		if (m == null) {
			MAPS.putIfAbsent(name, new ClusterMap<Object, Object>(name));
			m = MAPS.get(name);
		}
		return (ClusterMap<K, V>) m;
	}

	public static ClusterLock getClientLock() {
		return LOCK;
	}

	/**
	 * The event client of this node (processors registered on it receive the posted events).
	 */
	public static ClusterClient newClient() {
		return CLIENT;
	}

	public static ClusterClient getClientInstance() {
		return CLIENT;
	}

	public static ClusterServer getServerInstance() {
		return SERVER;
	}
}
