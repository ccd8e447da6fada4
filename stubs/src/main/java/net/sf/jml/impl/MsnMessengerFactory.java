// Stand-in for net.sf.jml.impl.MsnMessengerFactory (instant-messenger client library, not served by any registry).
// The messenger service no longer exists: a login always ends in exceptionCaught.
package net.sf.jml.impl;

import net.sf.jml.Email;
import net.sf.jml.MsnMessenger;

public class MsnMessengerFactory {

	private MsnMessengerFactory() {
	}

	public static MsnMessenger createMsnMessenger(String email, String password) {
		Email owner = Email.parseStr(email);
		if (owner == null) {
			throw new IllegalArgumentException("Not a messenger address: " + email);
		}
		return new MsnMessenger(owner);
	}
}
