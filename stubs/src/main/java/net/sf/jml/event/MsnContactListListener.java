// Stand-in for net.sf.jml.event.MsnContactListListener (instant-messenger client library, not served by any registry).
// The messenger service no longer exists: a login always ends in exceptionCaught.
package net.sf.jml.event;

import net.sf.jml.MsnMessenger;

public interface MsnContactListListener {

	void contactListInitCompleted(MsnMessenger messenger);
}
