// Stand-in for com.certillion.api.DocumentSignatureStatusInfoTypeV3 (client type of a remote signing service, not served by any registry).
package com.certillion.api;

public class DocumentSignatureStatusInfoTypeV3 {

	private String documentName;
	private StatusType status;
	private long transactionId;

	public String getDocumentName() {
		return documentName;
	}

	public void setDocumentName(String documentName) {
		this.documentName = documentName;
	}

	public StatusType getStatus() {
		return status;
	}

	public void setStatus(StatusType status) {
		this.status = status;
	}

	public long getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(long transactionId) {
		this.transactionId = transactionId;
	}

}
