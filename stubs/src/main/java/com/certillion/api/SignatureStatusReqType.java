// Stand-in for com.certillion.api.SignatureStatusReqType (client type of a remote signing service, not served by any registry).
package com.certillion.api;

public class SignatureStatusReqType {

	private long transactionId;

	public long getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(long transactionId) {
		this.transactionId = transactionId;
	}

}
