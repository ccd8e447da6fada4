// Stand-in for com.certillion.api.StatusTypeV2 (client type of a remote signing service, not served by any registry).
package com.certillion.api;

public class StatusTypeV2 {

	private int statusCode;
	private String statusMessage;
	private String statusDetail;

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	public String getStatusDetail() {
		return statusDetail;
	}

	public void setStatusDetail(String statusDetail) {
		this.statusDetail = statusDetail;
	}

}
