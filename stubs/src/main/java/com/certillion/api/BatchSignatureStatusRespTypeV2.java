// Stand-in for com.certillion.api.BatchSignatureStatusRespTypeV2 (client type of a remote signing service, not served by any registry).
package com.certillion.api;

import java.util.ArrayList;
import java.util.List;

public class BatchSignatureStatusRespTypeV2 {

	private StatusTypeV2 status;
	private List<DocumentSignatureStatusInfoTypeV3> documentSignatureStatus = new ArrayList<DocumentSignatureStatusInfoTypeV3>();

	public StatusTypeV2 getStatus() {
		return status;
	}

	public void setStatus(StatusTypeV2 status) {
		this.status = status;
	}

	public List<DocumentSignatureStatusInfoTypeV3> getDocumentSignatureStatus() {
		return documentSignatureStatus;
	}

}
