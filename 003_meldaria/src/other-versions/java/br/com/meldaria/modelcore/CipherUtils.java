/*
 * Encrypts strings with DES under a key derived from the client ID, producing Base64 text behind a
 * fixed prefix that decript strips off again. A static initializer builds one shared Cipher, key
 * factory and key spec, and both methods reinitialize that cipher on each call. The client ID
 * comes from the SASComm pattern info, with the default used when that info or its ID is null.
 */
package br.com.meldaria.modelcore;

import br.com.meldaria.sascomm.SASComm;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.StringUtils;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class CipherUtils {
	private static String clientID;
    private static final String DEFAULT_CLIENTID = "2271";
    private static Cipher cipher;
    private static SecretKeyFactory keyFactory;
	private static DESKeySpec desKeySpec;
	static {
		SASComm.PatternInfo patternInfo = null;
		try {
			patternInfo = SASComm.getPatternInfo();
			cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			keyFactory = SecretKeyFactory.getInstance("DES");
			clientID = patternInfo == null ? null : patternInfo.getClientId();
			clientID = clientID != null ? clientID : DEFAULT_CLIENTID;
			// DESKeySpec takes only the first 8 bytes of this padded ID as key material.
			desKeySpec = new DESKeySpec(StringUtils.padl(clientID, 15, '0').getBytes());
		} catch (Exception e) {
			// Even when cipher setup fails, getClientID still has a value, but the cipher, key
			// factory and key spec fields may stay null.
			clientID = clientID != null ? clientID : DEFAULT_CLIENTID;
			e.printStackTrace();
		}
	}
	public static String encript(String toEncript) throws Exception {
		cipher.init(1, keyFactory.generateSecret(desKeySpec));
		byte[] bytesBase64 = toEncript.getBytes("ISO-8859-1");
		byte[] bytesBase64Enc = cipher.doFinal(bytesBase64);
		String finalStr = Base64Impl.encode(bytesBase64Enc).replaceAll("\\n", "").replaceAll("\\r", "").trim();
		return new StringBuilder("criptografado").append(finalStr).toString();
	} 
	public static String decript(String toDecript) throws Exception { 
		cipher.init(2, keyFactory.generateSecret(desKeySpec)); 
		// Skips the 13 characters of the "criptografado" prefix that encript adds, then
		// Base64-decodes the rest.
		byte[] bytesBase64 = Base64Impl.decode(toDecript.substring(13));
		byte[] byteArray = cipher.doFinal(bytesBase64);
		String fromBase64String = new String(byteArray, "ISO-8859-1");
		return fromBase64String.toString();
	}
  
    public static String getClientID()
    throws Exception
    {
        return clientID;
    }
}
