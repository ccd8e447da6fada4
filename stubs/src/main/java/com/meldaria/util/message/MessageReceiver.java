// Replacement for com.meldaria.util.message.MessageReceiver: receives the messages of a subject.
package com.meldaria.util.message;

public interface MessageReceiver {

	void receive(Message msg);
}
