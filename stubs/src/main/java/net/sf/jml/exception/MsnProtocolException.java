// Stand-in for net.sf.jml.exception.MsnProtocolException (instant-messenger client library, not served by any registry).
// The messenger service no longer exists: a login always ends in exceptionCaught.
package net.sf.jml.exception;

public class MsnProtocolException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String outgoingMessage;
	private final String incomingMessage;

	public MsnProtocolException(String message, String outgoingMessage, String incomingMessage) {
		super(message);
		this.outgoingMessage = outgoingMessage;
		this.incomingMessage = incomingMessage;
	}

	public String getOutgoingMessage() {
		return outgoingMessage;
	}

	public String getIncomingMessage() {
		return incomingMessage;
	}
}
