// Stand-in for net.sf.jml.event.MsnContactListAdapter (instant-messenger client library, not served by any registry).
// The messenger service no longer exists: a login always ends in exceptionCaught.
package net.sf.jml.event;

import net.sf.jml.MsnMessenger;

/**
 * A contact-list listener to extend; by itself it records when the list was completed.
 */
public class MsnContactListAdapter implements MsnContactListListener {

	private volatile long completedAt;

	public MsnContactListAdapter() {
	}

	public void contactListInitCompleted(MsnMessenger messenger) {
		completedAt = System.currentTimeMillis();
	}

	public long getCompletedAt() {
		return completedAt;
	}
}
