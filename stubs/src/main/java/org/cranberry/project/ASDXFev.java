// Stand-in for org.cranberry.project.ASDXFev (licence and access-control helper of the maker, not served by any registry).
// Every licence or access check refuses; nothing is granted and no key is made.
package org.cranberry.project;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Release list of one kind of customisation (rules, events, jobs, ...) in one database domain.
 * Checks are always on and no object is ever released: is() is false, yes() refuses.
 */
public class ASDXFev {

	public enum TYPE {
		action, event, expdata, gadget, job, report, rule
	}

	private static final Map<String, ASDXFev> INSTANCES = new ConcurrentHashMap<String, ASDXFev>();

	private final TYPE type;
	private final String domain;
	/** Ids withdrawn here (not(...)); nothing is ever released, so this only records withdrawals. */
	private final Set<String> withdrawn = ConcurrentHashMap.newKeySet();

	private ASDXFev(TYPE type, String domain) {
		this.type = type;
		this.domain = domain;
	}

	public static ASDXFev get(TYPE type, String domain) {
		String key = type + "@" + domain;
		ASDXFev inst = INSTANCES.get(key);
		if (inst == null) {
			INSTANCES.putIfAbsent(key, new ASDXFev(type, domain));
			inst = INSTANCES.get(key);
		}
		return inst;
	}

	/** The checks are always in force. */
	public static boolean isOn() {
		return true;
	}

	public static void clearHashesCache() {
		for (ASDXFev inst : INSTANCES.values()) {
			inst.withdrawn.clear();
		}
	}

	public static void resetAll() {
		INSTANCES.clear();
	}

	/**
	 * Installing the release lists in a database domain: refused.
	 */
	public static void aI(String domain, java.sql.Connection connection) {
		throw new SecurityException("Access-control installation refused for " + domain + ": the licence server is not available");
	}

	/** Whether the object is released: never. */
	public boolean is(String id) {
		return false;
	}

	/** Releasing an object: refused. */
	public void yes(String id) {
		throw new SecurityException("Release of " + type + " " + id + " refused: the licence server is not available");
	}

	public void not(String id) {
		not(id, false);
	}

	/**
	 * Withdraws the release of the object (there is none to withdraw); with remove the record of the
	 * withdrawal is dropped as well.
	 */
	public void not(String id, boolean remove) {
		if (remove) {
			withdrawn.remove(id);
		} else {
			withdrawn.add(id);
		}
	}

	/** The properties of the object's release: none. */
	public Map<String, Object> gc(String id) {
		return null;
	}

	@Override
	public String toString() {
		return type + "@" + domain;
	}
}
