// Stand-in for com.certillion.api.BatchInfoType (client type of a remote signing service, not served by any registry).
package com.certillion.api;

public class BatchInfoType {

	private String documentName;
	private String contentType;
	private String hash;

	public String getDocumentName() {
		return documentName;
	}

	public void setDocumentName(String documentName) {
		this.documentName = documentName;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

}
