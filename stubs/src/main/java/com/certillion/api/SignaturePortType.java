// Stand-in for com.certillion.api.SignaturePortType (client port of a remote signing service, not served by any registry).
package com.certillion.api;

/**
 * The signing service's port. The callers obtain it from a javax.xml.ws.Service whose address is their own setting; no implementation ships here.
 */
public interface SignaturePortType {

	BatchSignatureRespTypeV2 batchSignatureV2(BatchSignatureReqTypeV2 request);

	BatchSignatureStatusRespTypeV2 batchSignatureStatusV3(SignatureStatusReqType request);

}
