// Stand-in for net.sf.jml.MsnMessenger (instant-messenger client library, not served by any registry).
// The messenger service no longer exists: a login always ends in exceptionCaught.
package net.sf.jml;

import java.util.ArrayList;
import java.util.List;

import net.sf.jml.event.MsnContactListListener;
import net.sf.jml.event.MsnMessengerListener;
import net.sf.jml.exception.MsnProtocolException;

public class MsnMessenger {

	private final Email owner;
	private final List<MsnMessengerListener> listeners = new ArrayList<MsnMessengerListener>();
	private final List<MsnContactListListener> contactListListeners = new ArrayList<MsnContactListListener>();
	private final MsnContactList contactList = new MsnContactList();
	private boolean logIncoming;
	private boolean logOutgoing;
	private boolean loggedIn;

	public MsnMessenger(Email owner) {
		this.owner = owner;
	}

	public Email getOwner() {
		return owner;
	}

	public void setLogIncoming(boolean logIncoming) {
		this.logIncoming = logIncoming;
	}

	public void setLogOutgoing(boolean logOutgoing) {
		this.logOutgoing = logOutgoing;
	}

	public void addMessengerListener(MsnMessengerListener listener) {
		listeners.add(listener);
	}

	public void addContactListListener(MsnContactListListener listener) {
		contactListListeners.add(listener);
	}

	public MsnContactList getContactList() {
		return contactList;
	}

	/**
	 * The service is gone: every listener gets exceptionCaught, and the messenger stays logged out.
	 */
	public void login() {
		// Unlike the library, whose login connects to the messenger servers and reports
		// loginCompleted on success, this stub opens no connection: loggedIn stays false, so a
		// later addFriend or sendText throws IllegalStateException, and logout notifies no one.
		loggedIn = false;
		MsnProtocolException e = new MsnProtocolException("Messenger service not available", "USR " + owner, null);
		for (MsnMessengerListener l : new ArrayList<MsnMessengerListener>(listeners)) {
			l.exceptionCaught(this, e);
		}
	}

	public void logout() {
		boolean was = loggedIn;
		loggedIn = false;
		if (was) {
			for (MsnMessengerListener l : new ArrayList<MsnMessengerListener>(listeners)) {
				l.logout(this);
			}
		}
	}

	public void addFriend(Email email, String friendlyName) {
		checkLoggedIn();
		contactList.add(new MsnContact(email, friendlyName));
	}

	public void sendText(Email email, String text) {
		checkLoggedIn();
		if (logOutgoing || logIncoming) {
			System.out.println("MSG " + email + ": " + text);
		}
	}

	private void checkLoggedIn() {
		if (!loggedIn) {
			throw new IllegalStateException("Not logged in to the messenger service");
		}
	}
}
