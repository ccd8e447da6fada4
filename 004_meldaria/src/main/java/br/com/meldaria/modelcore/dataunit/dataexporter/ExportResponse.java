/*
 * Carries the four ExportRules flags together with a file session key string set by the caller.
 */
package br.com.meldaria.modelcore.dataunit.dataexporter;

public class ExportResponse extends ExportRules {
	
	private String fileSessionKey;

	public String getFileSessionKey() {
		return fileSessionKey;
	}

	public void setFileSessionKey(String fileSessionKey) {
		this.fileSessionKey = fileSessionKey;
	}
	
}
