/*
 * Replacement for the persistence layer class br.com.meldaria.jape.util.PersistenceTierMessages.
 * Messages for the user left by the persistence tier during a call (per thread).
 */
package br.com.meldaria.jape.util;

import java.util.ArrayList;
import java.util.List;

public class PersistenceTierMessages {
	private static final PersistenceTierMessages SINGLETON = new PersistenceTierMessages();
	private static final ThreadLocal<List<String>> MESSAGES = ThreadLocal.withInitial(ArrayList::new);

	public static PersistenceTierMessages getSingleton() {
		return SINGLETON;
	}

	public void addMessage(String message) {
		MESSAGES.get().add(message);
	}

	/** The messages so far; they are removed. */
	public List<String> popMessages() {
		List<String> l = new ArrayList<String>(MESSAGES.get());
		MESSAGES.get().clear();
		return l;
	}
}
