// Stand-in for org.cranberry.project.fa2.MEN2 (licence and access-control helper of the maker, not served by any registry).
// Every licence or access check refuses; nothing is granted and no key is made.
package org.cranberry.project.fa2;

/**
 * A message of named values.
 */
public interface MEN2 {

	Object get(String name);

	void set(String name, String value);
}
