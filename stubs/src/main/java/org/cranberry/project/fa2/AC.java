// Stand-in for org.cranberry.project.fa2.AC (licence and access-control helper of the maker, not served by any registry).
// Every licence or access check refuses; nothing is granted and no key is made.
package org.cranberry.project.fa2;

/**
 * An access code.
 */
public class AC {

	private final String code;

	public AC(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
