/*
 * Turns signature status letters and numeric error codes from the Certillion signing service into
 * localized text, looking up every string through I18nServerSideBundle against this class. A
 * static initializer fills two code-to-key maps once, at class load, and getMessageFromErrorCode
 * uses them to choose both the wording and the closing advice. The two buildMsg helpers add that
 * advice to a phrase. The remaining methods map single-letter document statuses or wrap fixed
 * keys, such as the URL and connection failure messages.
 */
package br.com.meldaria.modelcore.assinaturadigital;

import br.com.meldaria.modelcore.util.I18nServerSideBundle;

import com.certillion.utils.CertillionStatus;
import com.meldaria.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class DigitalSignStatusResolver {
	
	/**
	 * This is not a service status. It is the key that holds the fallback "msgErrorInProcess"
	 * bundle key, used for codes found in neither map.
	 */
	public static final int GENERAL_ERROR_CODE = -1;
	/**
	 * Codes whose text is followed by the restart-the-process advice; the values are bundle keys,
	 * not finished messages.
	 */
	public static Map<Integer, String> generalMessagesByCode = new HashMap<Integer, String>();
	/**
	 * Codes whose text is followed by the contact advice; getMessageFromErrorCode checks this map
	 * before the general one.
	 */
	public static Map<Integer, String> userMessagesByCode = new HashMap<Integer, String>();
	
	static {
		
		// Mensagens que contÃ©m mensagens genÃ©ricas
		generalMessagesByCode.put(CertillionStatus.REQUEST_OK.getCode(), "requestOKTitle");
		generalMessagesByCode.put(CertillionStatus.TRANSACTION_IN_PROGRESS.getCode(), "transactionInProgressTitle");
		generalMessagesByCode.put(CertillionStatus.USER_CANCELED.getCode(), "userCanceledTitle");
		generalMessagesByCode.put(CertillionStatus.MESSAGE_EXPIRED.getCode(), "messageExpiredTitle");
		generalMessagesByCode.put(CertillionStatus.ACCESS_NOT_AUTHORIZED.getCode(), "accessNotAuthorizedTitle");
		generalMessagesByCode.put(CertillionStatus.NETWORK_ERROR.getCode(), "networkErrorTitle");
		
		generalMessagesByCode.put(GENERAL_ERROR_CODE, "msgErrorInProcess");
		
		// Mensagens que contÃ©m mensagens que o usuário pode corrigir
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
	 * Returns "" when StringUtils.isEmpty holds for the code, a description for each of A, S, E,
	 * D, P, R and T, and the unknown-status description for any other value. The comparison is
	 * case-sensitive, so "a" falls to the unknown branch.
	 */
	public static String getStatusDescription(String statusCode) {
		if(StringUtils.isEmpty(statusCode)) {
			return "";
		}
		
		
		if("A".equals(statusCode)) {
			return I18nServerSideBundle.getString("descrStatusAssinado", DigitalSignStatusResolver.class);
		} else if("S".equals(statusCode)) {
			return I18nServerSideBundle.getString("descrStatusAssinSolicitada", DigitalSignStatusResolver.class);
		} else if("E".equals(statusCode)) {
			return I18nServerSideBundle.getString("descrStatusErro", DigitalSignStatusResolver.class);
		} else if("D".equals(statusCode)) {
			return I18nServerSideBundle.getString("descrStatusExcluido", DigitalSignStatusResolver.class);
		} else if("P".equals(statusCode)) {
			return I18nServerSideBundle.getString("descrStatusPendente", DigitalSignStatusResolver.class);
		} else if("R".equals(statusCode)) {
			return I18nServerSideBundle.getString("descrStatusRejeitado", DigitalSignStatusResolver.class);
		} else if("T".equals(statusCode)) {
			return I18nServerSideBundle.getString("descrStatusTimeout", DigitalSignStatusResolver.class);
		} else {
			return I18nServerSideBundle.getString("descrStatusDesconhecido", DigitalSignStatusResolver.class);
		}
	}
	
	/**
	 * Método utilizado para obter as mensagens dos códigos de erro retornados pelo webservice da Assinatura Digital da Certillion.
	 * 
	 * @param errorCode - Recebe o código de erro numérico.
	 * 
	 * @return Retorna a mensagem de erro para o código recebido.
	 */
	public static String getMessageFromErrorCode(int errorCode) {
		
		// The prefix key is formatted with the numeric code, so every result starts with it,
		// whichever branch follows.
		String msg = I18nServerSideBundle.getString("msgErrorPrefix", DigitalSignStatusResolver.class, errorCode);
		
		// Order matters here: a code present in both maps gets the contact advice, because this
		// map is tested first.
		if(userMessagesByCode.containsKey(errorCode)) { //Validando as mensagens que usuario pode corrigir
			msg += buildMsgContactClient(I18nServerSideBundle.getString(userMessagesByCode.get(errorCode), DigitalSignStatusResolver.class));
		}else if(generalMessagesByCode.containsKey(errorCode)) {//Validando as mensagens genericas
			msg += buildMsgRestartProcess(I18nServerSideBundle.getString(generalMessagesByCode.get(errorCode), DigitalSignStatusResolver.class));
		}else { //Outras mensagens nao previstas
			// For example, an unmapped code such as 12345 yields the prefix, the msgErrorInProcess
			// text, a period if one is needed, a space and the restart advice.
			msg += buildMsgRestartProcess(I18nServerSideBundle.getString(generalMessagesByCode.get(GENERAL_ERROR_CODE), DigitalSignStatusResolver.class));
		}
		
		return msg;
	}
	
	
	/**
	 * Joins a phrase and the restart advice with exactly one period and a space; "Network error"
	 * and "Network error." both become "Network error. " followed by the advice. firstPhrase must
	 * not be null, because endsWith is called on it.
	 */
	public static String buildMsgRestartProcess(String firstPhrase) {
		String msg = firstPhrase;
		
		if(!msg.endsWith(".")) {
			msg += ".";
		}
		msg += " " + I18nServerSideBundle.getString("msgRestartTheProcess", DigitalSignStatusResolver.class);
		return msg;
	}
	
	/**
	 * Uses the same joining rule as buildMsgRestartProcess, but the follow-up sentence comes from
	 * the msgContactClient key.
	 */
	public static String buildMsgContactClient(String firstPhrase) {
		String msg = firstPhrase;
		
		if(!msg.endsWith(".")) {
			msg += ".";
		}
		msg += " " + I18nServerSideBundle.getString("msgContactClient", DigitalSignStatusResolver.class);
		return msg;
	}
	
	/**
	 * Handles only A, D, S, R and T; E, P, null and any other value return "". R reuses the
	 * rejected-status description rather than a success key.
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
		}
		
		return "";
		
	}
	
	/**
	 * The URL is passed as the format argument of the msgURLError key.
	 */
	public static String getURLErrorMessage(String url) {
		return I18nServerSideBundle.getString("msgURLError", DigitalSignStatusResolver.class, url);
	}
	
	public static String getConnectionFailMessage() {
		return I18nServerSideBundle.getString("msgConnectionFail", DigitalSignStatusResolver.class);
	}
	
}
