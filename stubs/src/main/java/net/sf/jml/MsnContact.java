// Stand-in for net.sf.jml.MsnContact (instant-messenger client library, not served by any registry).
// The messenger service no longer exists: a login always ends in exceptionCaught.
package net.sf.jml;

public class MsnContact {

	private final Email email;
	private final String friendlyName;

	public MsnContact(Email email, String friendlyName) {
		this.email = email;
		this.friendlyName = friendlyName;
	}

	public Email getEmail() {
		return email;
	}

	public String getFriendlyName() {
		return friendlyName;
	}
}
