// Stand-in for org.cranberry.project.UnsafeObjectsSearcher (licence and access-control helper of the maker, not served by any registry).
// Every licence or access check refuses; nothing is granted and no key is made.
package org.cranberry.project;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Vetting of customisation objects: an object counts as unsafe (none is vetted here).
 */
public class UnsafeObjectsSearcher {

	private static final UnsafeObjectsSearcher INSTANCE = new UnsafeObjectsSearcher();

	private final Set<String> processed = ConcurrentHashMap.newKeySet();

	private UnsafeObjectsSearcher() {
	}

	public static UnsafeObjectsSearcher getInstance() {
		return INSTANCE;
	}

	/** Records that the object was submitted; it is not vetted. */
	public void processObject(ASDXFev.TYPE type, String id) {
		processed.add(type + ":" + id);
	}

	public boolean isUnsafe(ASDXFev.TYPE type, String id) {
		return true;
	}
}
