package br.com.meldaria.modelcore.dataunit.dataexporter;

/**
 * Export that is sent by e-mail instead of returned: the export settings plus the recipients
 * (addresses separated as the e-mail queue accepts them), the subject and the message.
 */
public class ExporterToEmailConfig extends ExporterConfig {

	private String to;
	private String subject;
	private String message;

	public String getTo() {
		return to;
	}

	public String getSubject() {
		return subject;
	}

	public String getMessage() {
		return message;
	}
}
