// Stand-in for org.cranberry.project.fa2.MEN2Impl (licence and access-control helper of the maker, not served by any registry).
// Every licence or access check refuses; nothing is granted and no key is made.
package org.cranberry.project.fa2;

import java.util.HashMap;
import java.util.Map;

public class MEN2Impl implements MEN2 {

	private final Map<String, Object> values = new HashMap<String, Object>();

	public MEN2Impl() {
	}

	public Object get(String name) {
		return values.get(name);
	}

	public void set(String name, String value) {
		values.put(name, value);
	}
}
