// Stand-in for org.smslib.COutgoingMessage (SMS modem library, not served by any registry).
package org.smslib;

/**
 * A text message to send through an SMS modem.
 */
public class COutgoingMessage {

	private final String recipient;
	private final String text;
	private int messageEncoding;
	private boolean statusReport;
	private int validityPeriod = -1;

	public COutgoingMessage(String recipient, String text) {
		this.recipient = recipient;
		this.text = text;
	}

	public String getRecipient() {
		return recipient;
	}

	public String getText() {
		return text;
	}

	public int getMessageEncoding() {
		return messageEncoding;
	}

	public void setMessageEncoding(int messageEncoding) {
		this.messageEncoding = messageEncoding;
	}

	public boolean getStatusReport() {
		return statusReport;
	}

	public void setStatusReport(boolean statusReport) {
		this.statusReport = statusReport;
	}

	/** Validity in hours; -1 leaves the modem's default. */
	public int getValidityPeriod() {
		return validityPeriod;
	}

	public void setValidityPeriod(int validityPeriod) {
		this.validityPeriod = validityPeriod;
	}
}
