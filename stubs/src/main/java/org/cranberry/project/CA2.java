// Stand-in for org.cranberry.project.CA2 (licence and access-control helper of the maker, not served by any registry).
// Every licence or access check refuses; nothing is granted and no key is made.
package org.cranberry.project;

import org.cranberry.project.fa2.FA2;
import org.cranberry.project.fa2.MEN2;

/**
 * Access codes per tab: no code is valid and none is issued.
 */
public class CA2 {

	private static final CA2 INSTANCE = new CA2();

	private CA2() {
	}

	public static CA2 getInstance() {
		return INSTANCE;
	}

	public boolean is(String type, String code) {
		return false;
	}

	/**
	 * Request of an access code, answered through the callback: refused, the callback is not called.
	 */
	public void fa(MEN2 request, FA2 callback) {
		throw new SecurityException("Access code request refused: the licence server is not available");
	}
}
