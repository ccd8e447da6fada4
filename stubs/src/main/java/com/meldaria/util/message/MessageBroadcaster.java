// Stand-in for com.meldaria.util.message.MessageBroadcaster: the broadcaster that reached the other servers of a
// cluster; here it delivers in this process only, at once, to the receivers of the message's domain and id.
package com.meldaria.util.message;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageBroadcaster {

	private static final MessageBroadcaster SINGLETON = new MessageBroadcaster();

	private final Map<String, CopyOnWriteArrayList<MessageReceiver>> receivers = new ConcurrentHashMap<String, CopyOnWriteArrayList<MessageReceiver>>();

	public static MessageBroadcaster getSingleton() {
		return SINGLETON;
	}

	private static String key(String domain, String id) {
		return domain + "\u0000" + id;
	}

	public void addReceiver(String domain, String id, MessageReceiver receiver) {
		receivers.computeIfAbsent(key(domain, id), k -> new CopyOnWriteArrayList<MessageReceiver>()).addIfAbsent(receiver);
	}

	/** Tells whether any receiver listens to the domain. */
	public boolean hasReceivers(String domain) {
		for (Map.Entry<String, CopyOnWriteArrayList<MessageReceiver>> e : receivers.entrySet()) {
			if (e.getKey().startsWith(domain + "\u0000") && !e.getValue().isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/** Delivers to each receiver; a failing receiver does not stop the others. */
	public void sendMessage(Message msg) {
		CopyOnWriteArrayList<MessageReceiver> list = receivers.get(key(msg.getDomain(), msg.getId()));
		if (list == null) {
			return;
		}
		for (MessageReceiver r : list) {
			try {
				r.receive(msg);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}
}
