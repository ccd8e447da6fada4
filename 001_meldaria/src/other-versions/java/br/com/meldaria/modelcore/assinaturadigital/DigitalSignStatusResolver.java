/*
 * Turns digital-signature status letters and numeric error codes into localized messages through
 * I18nServerSideBundle, with keys looked up against this class. The static block fills two
 * code-to-key maps: codes the user can act on, and general codes that include three local negative
 * codes. getMessageFromErrorCode checks the user map first, then the general map, then falls back
 * to the generic error key. It closes the text with a contact phrase or a restart phrase through
 * the two build helpers. The status methods map single letters to bundle keys.
 */
package br.com.meldaria.modelcore.assinaturadigital;

import br.com.meldaria.modelcore.util.I18nServerSideBundle;

import com.certillion.utils.CertillionStatus;
import com.meldaria.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class DigitalSignStatusResolver {
	/**
	 * Local codes kept apart from the signing library's statuses; -1 also gives the fallback key
	 * for unknown codes.
	 */
	public static final int GENERAL_ERROR_CODE = -1;
	public static final int WRONG_SERVICE_CALL = -999;
	public static final int WRONG_STATUS_CODE = -997;

	/**
	 * Codes found here get the restart-the-process suffix.
	 */
	public static Map<Integer, String> generalMessagesByCode = new HashMap<>();
	/**
	 * Codes found here get the contact suffix; this map is checked first, so a code present in
	 * both maps gets this suffix.
	 */
	public static Map<Integer, String> userMessagesByCode = new HashMap<>();

	static {
		/* Códigos gerais */
		generalMessagesByCode.put(CertillionStatus.REQUEST_OK.getCode(), "requestOKTitle");
		generalMessagesByCode.put(CertillionStatus.TRANSACTION_IN_PROGRESS.getCode(), "transactionInProgressTitle");
		generalMessagesByCode.put(CertillionStatus.USER_CANCELED.getCode(), "userCanceledTitle");
		generalMessagesByCode.put(CertillionStatus.MESSAGE_EXPIRED.getCode(), "messageExpiredTitle");
		generalMessagesByCode.put(CertillionStatus.ACCESS_NOT_AUTHORIZED.getCode(), "accessNotAuthorizedTitle");
		generalMessagesByCode.put(CertillionStatus.NETWORK_ERROR.getCode(), "networkErrorTitle");

		generalMessagesByCode.put(GENERAL_ERROR_CODE, "msgErrorInProcess");
		generalMessagesByCode.put(WRONG_SERVICE_CALL, "msgErrorServiceCall");
		generalMessagesByCode.put(WRONG_STATUS_CODE, "msgErrorStatusCode");

		/* Códigos de erros que o próprio usuário pode resolver */
		userMessagesByCode.put(CertillionStatus.ACCOUNT_NO_CREDIT.getCode(), "accountNoCreditTitle");
		userMessagesByCode.put(CertillionStatus.IDENTIFIER_NOT_FOUND.getCode(), "identifierNotFoundTitle");
		userMessagesByCode.put(CertillionStatus.MOBILE_SIGNATURE_ERROR.getCode(), "mobileSignatureErrorTitle");
		userMessagesByCode.put(CertillionStatus.MOBILE_CERTIFICATE_ERROR.getCode(), "mobileCertificateErrorTitle");
		userMessagesByCode.put(CertillionStatus.USER_NOT_FOUND.getCode(), "userNotFoundTitle");
		userMessagesByCode.put(CertillionStatus.CERTIFICATE_INVALID.getCode(), "certificateInvalidTitle");
		userMessagesByCode.put(CertillionStatus.CERTIFICATE_MALFORMED.getCode(), "certificateMalformedTitle");
		userMessagesByCode.put(CertillionStatus.CERTIFICATE_REVOKED.getCode(), "certificateRevokedTitle");
		userMessagesByCode.put(CertillionStatus.CERTIFICATE_EXPIRED.getCode(), "certificateExpiredTitle");
		userMessagesByCode.put(CertillionStatus.CERTIFICATE_NOT_IN_EFFECT.getCode(), "certificateNotInEffectTitle");
		userMessagesByCode.put(CertillionStatus.CERTIFICATE_BLOCKED.getCode(), "certificateBlockedTitle");
		userMessagesByCode.put(CertillionStatus.CERTIFICATE_NOT_TRUSTED.getCode(), "certificateNotTrustedTitle");
		userMessagesByCode.put(CertillionStatus.CERTIFICATE_NOT_FOUND.getCode(), "certificateNotFoundTitle");
		userMessagesByCode.put(CertillionStatus.CHAIN_NOT_FOUND.getCode(), "chainNotFoundTitle");
		userMessagesByCode.put(CertillionStatus.KEY_NOT_FOUND.getCode(), "keyNotFoundTitle");
		userMessagesByCode.put(CertillionStatus.CERTIFICATE_CANT_REVOKE.getCode(), "certificateCantRevokeTitle");
		userMessagesByCode.put(CertillionStatus.CERTIFICATE_DUPLICATED.getCode(), "certificateDuplicatedTitle");
		userMessagesByCode.put(CertillionStatus.CERTIFICATE_WRONG_SUBJECT.getCode(), "certificateWrongSubjectTitle");
	}

	/**
	 * An empty status yields an empty string; an unlisted letter yields the unknown-status text
	 * instead.
	 */
	public static String getStatusDescription(String status) {
		if (StringUtils.isEmpty(status)) {
			return "";
		}

		if ("A".equals(status)) {
			return I18nServerSideBundle.getString("descrStatusAssinado", DigitalSignStatusResolver.class);
		} else if ("S".equals(status)) {
			return I18nServerSideBundle.getString("descrStatusAssinSolicitada", DigitalSignStatusResolver.class);
		} else if ("E".equals(status)) {
			return I18nServerSideBundle.getString("descrStatusErro", DigitalSignStatusResolver.class);
		} else if ("D".equals(status)) {
			return I18nServerSideBundle.getString("descrStatusExcluido", DigitalSignStatusResolver.class);
		} else if ("P".equals(status)) {
			return I18nServerSideBundle.getString("descrStatusPendente", DigitalSignStatusResolver.class);
		} else if ("R".equals(status)) {
			return I18nServerSideBundle.getString("descrStatusRejeitado", DigitalSignStatusResolver.class);
		} else if ("T".equals(status)) {
			return I18nServerSideBundle.getString("descrStatusTimeout", DigitalSignStatusResolver.class);
		}

		return I18nServerSideBundle.getString("descrStatusDesconhecido", DigitalSignStatusResolver.class);
	}

	/**
	 * The prefix text is formatted with the code itself. Example: an unmapped code such as 12345
	 * gives the prefix with 12345, then the msgErrorInProcess text, a period if it lacks one, and
	 * the restart phrase.
	 */
	public static String getMessageFromErrorCode(int errorCode) {
		String msg = I18nServerSideBundle.getString("msgErrorPrefix", DigitalSignStatusResolver.class, errorCode);
		if (userMessagesByCode.containsKey(errorCode)) {
			msg += buildMsgContactClient(I18nServerSideBundle.getString(userMessagesByCode.get(errorCode), DigitalSignStatusResolver.class));
		} else if (generalMessagesByCode.containsKey(errorCode)) {
			msg += buildMsgRestartProcess(I18nServerSideBundle.getString(generalMessagesByCode.get(errorCode), DigitalSignStatusResolver.class));
		} else {
			msg += buildMsgRestartProcess(I18nServerSideBundle.getString(generalMessagesByCode.get(GENERAL_ERROR_CODE), DigitalSignStatusResolver.class));
		}

		return msg;
	}

	/**
	 * Makes sure the first phrase ends with a period before appending a space and the restart
	 * text; e.g. "Network error" becomes "Network error." followed by that text.
	 */
	public static String buildMsgRestartProcess(String firstPhrase) {
		String msg = firstPhrase;
		if (!msg.endsWith(".")) {
			msg += ".";
		}
		msg += " " + I18nServerSideBundle.getString("msgRestartTheProcess", DigitalSignStatusResolver.class);
		return msg;
	}

	/**
	 * Same shape as buildMsgRestartProcess, but appends the msgContactClient text.
	 */
	public static String buildMsgContactClient(String firstPhrase) {
		String msg = firstPhrase;
		if (!msg.endsWith(".")) {
			msg += ".";
		}
		msg += " " + I18nServerSideBundle.getString("msgContactClient", DigitalSignStatusResolver.class);
		return msg;
	}

	/**
	 * Unlike getStatusDescription, E, P and unknown letters return an empty string. R reuses the
	 * rejected-status description key, and N is recognized only here.
	 */
	public static String getSuccessMessageFromStatus(String status) {
		if ("A".equals(status)) {
			return I18nServerSideBundle.getString("msgSuccessStatusA", DigitalSignStatusResolver.class);
		} else if ("D".equals(status)) {
			return I18nServerSideBundle.getString("msgSuccessStatusD", DigitalSignStatusResolver.class);
		} else if ("S".equals(status)) {
			return I18nServerSideBundle.getString("msgSuccessStatusS", DigitalSignStatusResolver.class);
		} else if ("R".equals(status)) {
			return I18nServerSideBundle.getString("descrStatusRejeitado", DigitalSignStatusResolver.class);
		} else if ("T".equals(status)) {
			return I18nServerSideBundle.getString("msgTimeout", DigitalSignStatusResolver.class);
		} else if ("N".equals(status)) {
			return I18nServerSideBundle.getString("msgReenvio", DigitalSignStatusResolver.class);
		}

		return "";
	}

	/**
	 * The URL is passed as the first format argument of msgURLError.
	 */
	public static String getURLErrorMessage(String url) {
		return I18nServerSideBundle.getString("msgURLError", DigitalSignStatusResolver.class, new Object[] { url });
	}
	
	public static String getConnectionFailMessage() {
		return I18nServerSideBundle.getString("msgConnectionFail", DigitalSignStatusResolver.class);
	}
}
