// Stand-in for com.certillion.api.BatchSignatureRespTypeV2 (client type of a remote signing service, not served by any registry).
package com.certillion.api;

public class BatchSignatureRespTypeV2 {

	private StatusType status;
	private long transactionId;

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
