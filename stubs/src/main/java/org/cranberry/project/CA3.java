// Stand-in for org.cranberry.project.CA3 (licence and access-control helper of the maker, not served by any registry).
// Every licence or access check refuses; nothing is granted and no key is made.
package org.cranberry.project;

import java.math.BigDecimal;

/**
 * Access checks by function: always refused.
 */
public class CA3 {

	/**
	 * Vouches for a value.
	 */
	public interface MENProvider {

		boolean provides(BigDecimal value);
	}

	private static final CA3 INSTANCE = new CA3();

	private CA3() {
	}

	public static CA3 getInstance() {
		return INSTANCE;
	}

	public boolean is(String function, String value) {
		return false;
	}

	/**
	 * Only a value the provider vouches for could pass, and then the check still refuses.
	 */
	public boolean ish(BigDecimal value, MENProvider provider) {
		return provider != null && provider.provides(value) && is("ish", String.valueOf(value));
	}
}
