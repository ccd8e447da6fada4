// Stand-in for net.sf.jml.event.MsnMessengerListener (instant-messenger client library, not served by any registry).
// The messenger service no longer exists: a login always ends in exceptionCaught.
package net.sf.jml.event;

import net.sf.jml.MsnMessenger;

public interface MsnMessengerListener {

	void loginCompleted(MsnMessenger messenger);

	void logout(MsnMessenger messenger);

	void exceptionCaught(MsnMessenger messenger, Throwable throwable);
}
