// Replacement for br.com.meldaria.ws.conversation.ConversationHandler (outside platform code), written from its callers.
package br.com.meldaria.ws.conversation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The conversation of a running service with its client: the service sends signals and waits for the
 * client's answers. The side that talks to the client reads {@link #getSentSignals()} and hands answers in
 * with {@link #receiveSignalFromClient(ConversationSignal)}.
 */
public class ConversationHandler {

    private final List<ConversationSignal> sent = new ArrayList<ConversationSignal>();
    private final BlockingQueue<ConversationSignal> received = new LinkedBlockingQueue<ConversationSignal>();
    private volatile Integer terminationCode;

    public synchronized void sendClientSignal(ConversationSignal signal) {
        checkOpen();
        sent.add(signal);
        notifyAll();
    }

    public synchronized List<ConversationSignal> getSentSignals() {
        return new ArrayList<ConversationSignal>(sent);
    }

    public void receiveSignalFromClient(ConversationSignal signal) {
        received.add(signal);
    }

    /**
     * Waits up to timeout ms for a client signal whose name is one of the comma-separated names; other
     * signals are dropped. Null when none arrives in time (or the wait is interrupted).
     */
    public ConversationSignal aceptSignalFromClient(String names, long timeout) {
        checkOpen();
        List<String> accepted = new ArrayList<String>();
        for (String name : names.split(",")) {
            if (name.trim().length() > 0) {
                accepted.add(name.trim());
            }
        }
        long deadline = System.currentTimeMillis() + Math.max(0L, timeout);
        while (true) {
            long wait = deadline - System.currentTimeMillis();
            if (wait <= 0) {
                return null;
            }
            ConversationSignal signal;
            try {
                signal = received.poll(wait, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
            if (signal == null) {
                return null;
            }
            if (accepted.isEmpty() || accepted.contains(signal.getName())) {
                return signal;
            }
        }
    }

    public void terminate(int code) {
        terminationCode = code;
    }

    public Integer getTerminationCode() {
        return terminationCode;
    }

    private void checkOpen() {
        if (terminationCode != null) {
            throw new IllegalStateException("conversation terminated with code " + terminationCode);
        }
    }
}
