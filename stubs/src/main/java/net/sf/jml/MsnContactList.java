// Stand-in for net.sf.jml.MsnContactList (instant-messenger client library, not served by any registry).
// The messenger service no longer exists: a login always ends in exceptionCaught.
package net.sf.jml;

import java.util.LinkedHashMap;
import java.util.Map;

public class MsnContactList {

	private final Map<Email, MsnContact> contacts = new LinkedHashMap<Email, MsnContact>();

	public MsnContact getContactByEmail(Email email) {
		return contacts.get(email);
	}

	void add(MsnContact contact) {
		contacts.put(contact.getEmail(), contact);
	}
}
