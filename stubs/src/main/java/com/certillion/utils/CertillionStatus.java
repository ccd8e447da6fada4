// Stand-in for com.certillion.utils.CertillionStatus (status codes of a remote signing service, not served by any registry).
// The numbers are this build's own; the signing-service stand-in answers with them.
package com.certillion.utils;

import com.certillion.api.StatusType;
import com.certillion.api.StatusTypeV2;

public enum CertillionStatus {

	REQUEST_OK(100),
	TRANSACTION_IN_PROGRESS(101),
	SIGNATURE_VALID(102),
	USER_CANCELED(200),
	MESSAGE_EXPIRED(201),
	ACCESS_NOT_AUTHORIZED(202),
	NETWORK_ERROR(203),
	ACCOUNT_NO_CREDIT(300),
	IDENTIFIER_NOT_FOUND(301),
	USER_NOT_FOUND(302),
	MOBILE_SIGNATURE_ERROR(303),
	MOBILE_CERTIFICATE_ERROR(304),
	CERTIFICATE_INVALID(400),
	CERTIFICATE_MALFORMED(401),
	CERTIFICATE_REVOKED(402),
	CERTIFICATE_EXPIRED(403),
	CERTIFICATE_NOT_IN_EFFECT(404),
	CERTIFICATE_BLOCKED(405),
	CERTIFICATE_NOT_TRUSTED(406),
	CERTIFICATE_NOT_FOUND(407),
	CHAIN_NOT_FOUND(408),
	KEY_NOT_FOUND(409),
	CERTIFICATE_CANT_REVOKE(410),
	CERTIFICATE_DUPLICATED(411),
	CERTIFICATE_WRONG_SUBJECT(412);

	private final int code;

	CertillionStatus(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public static CertillionStatus fromCode(int code) {
		for (CertillionStatus s : values()) {
			if (s.code == code) {
				return s;
			}
		}
		return null;
	}

	/**
	 * The status of a StatusType/StatusTypeV2 (by code), a Number (code) or a String (name or code);
	 * null when none matches.
	 */
	public static CertillionStatus from(Object status) {
		if (status instanceof CertillionStatus) {
			return (CertillionStatus) status;
		}
		if (status instanceof StatusType) {
			return fromCode(((StatusType) status).getStatusCode());
		}
		if (status instanceof StatusTypeV2) {
			return fromCode(((StatusTypeV2) status).getStatusCode());
		}
		if (status instanceof Number) {
			return fromCode(((Number) status).intValue());
		}
		if (status instanceof String) {
			String s = ((String) status).trim();
			for (CertillionStatus st : values()) {
				if (st.name().equalsIgnoreCase(s)) {
					return st;
				}
			}
			try {
				return fromCode(Integer.parseInt(s));
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}
}
