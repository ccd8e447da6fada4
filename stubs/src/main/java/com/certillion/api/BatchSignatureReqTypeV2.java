// Stand-in for com.certillion.api.BatchSignatureReqTypeV2 (client type of a remote signing service, not served by any registry).
package com.certillion.api;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class BatchSignatureReqTypeV2 {

	private UserType user;
	private String dataToBeDisplayed;
	private SignatureStandardType signatureStandard;
	private int apId;
	private MessagingModeType messagingMode;
	private BigInteger timeOut;
	private List<BatchInfoType> documentsToBeSigned = new ArrayList<BatchInfoType>();

	public UserType getUser() {
		return user;
	}

	public void setUser(UserType user) {
		this.user = user;
	}

	public String getDataToBeDisplayed() {
		return dataToBeDisplayed;
	}

	public void setDataToBeDisplayed(String dataToBeDisplayed) {
		this.dataToBeDisplayed = dataToBeDisplayed;
	}

	public SignatureStandardType getSignatureStandard() {
		return signatureStandard;
	}

	public void setSignatureStandard(SignatureStandardType signatureStandard) {
		this.signatureStandard = signatureStandard;
	}

	public int getApId() {
		return apId;
	}

	public void setApId(int apId) {
		this.apId = apId;
	}

	public MessagingModeType getMessagingMode() {
		return messagingMode;
	}

	public void setMessagingMode(MessagingModeType messagingMode) {
		this.messagingMode = messagingMode;
	}

	public BigInteger getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(BigInteger timeOut) {
		this.timeOut = timeOut;
	}

	public List<BatchInfoType> getDocumentsToBeSigned() {
		return documentsToBeSigned;
	}

}
