// Stand-in for com.certillion.api.SignatureStandardType (client type of a remote signing service, not served by any registry).
package com.certillion.api;

public enum SignatureStandardType {

	ADOBEPDF, CADES, XADES;

}
