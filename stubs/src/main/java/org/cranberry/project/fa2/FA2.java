// Stand-in for org.cranberry.project.fa2.FA2 (licence and access-control helper of the maker, not served by any registry).
// Every licence or access check refuses; nothing is granted and no key is made.
package org.cranberry.project.fa2;

/**
 * Callback that receives the answer of an access-code request.
 */
public interface FA2 {

	void send(MEN2 response);
}
