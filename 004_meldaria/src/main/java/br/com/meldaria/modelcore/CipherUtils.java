/*
 * Encrypts and decrypts text with one shared cipher whose key comes from the client id reported by
 * SASComm, or from a fixed fallback when none is reported. The static block sets up the cipher,
 * key factory, client id and key spec once, and each encrypt or decrypt call reinitialises the
 * shared cipher in its own mode before use. Encrypted text carries a marker prefix, which the two
 * check methods test to decide whether to decrypt or encrypt.
 */
package br.com.meldaria.modelcore;

import br.com.meldaria.agent.RuntimeServices;
import br.com.meldaria.modelcore.auth.AuthenticationServiceContext;
import br.com.meldaria.sascomm.SASComm;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.StringUtils;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class CipherUtils
{
    private static SecretKeyFactory keyFactory;
    private static final String charsetName = AuthenticationServiceContext.decodeWithCallerClass("");
    private static Cipher cipher;
    private static String clientId;
    private static DESKeySpec keySpec;

    public static String decript(String encripted) throws Exception
    {
        // Reinitialised on every call because encript may have left the shared cipher in encrypt
        // mode.
        cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(keySpec));
        byte[] decoded;
        // skips the marker prefix added by encript
        if ((decoded = Base64Impl.decode(encripted.substring(13))) != null)
        {
            final byte[] decrypted = cipher.doFinal(decoded);
            // Returns null when Base64 decoding yields null.
            return new String(decrypted, AuthenticationServiceContext.decodeWithCallerClass("")).toString();
        }
        return null;
    }

    public static String checkIsEncryptAndDecrypt(final String text) throws Exception
    {
        // Null or unmarked text is returned unchanged; only the trimmed form is tested for the
        // marker.
        return ((text != null) && (text.trim().startsWith(RuntimeServices.decodeText(""))) ? decript(text) : text);
    }

    public static String checkAndEncrypt(final String text) throws Exception
    {
        // Already marked text is skipped, so calling this twice does not encrypt twice; null comes
        // back as null.
        return ((text != null) && (!text.trim().startsWith(RuntimeServices.decodeText(""))) ? encript(text) : text);
    }

    public static String getClientID() throws Exception
    {
        return CipherUtils.clientId;
    }

    public static String encript(final String plain) throws Exception
    {
        cipher.init(Cipher.ENCRYPT_MODE, keyFactory.generateSecret(keySpec));
        final byte[] bytes = plain.getBytes(AuthenticationServiceContext.decodeWithCallerClass(""));
        // Two patterns are stripped from the Base64 output with replaceAll, which reads them as
        // regular expressions, before the marker is prepended.
        final String s = Base64Impl.encode(cipher.doFinal(bytes)).replaceAll(RuntimeServices.decodeText(""), "")
                .replaceAll(AuthenticationServiceContext.decodeWithCallerClass(""), "").trim();
        return new StringBuilder().insert(0, RuntimeServices.decodeText("")).append(s).toString();
    }

    static
    {
        Object o=null;
        try
        {
            final SASComm.PatternInfo patternInfo = SASComm.getPatternInfo();
            CipherUtils.cipher = Cipher.getInstance(RuntimeServices.decodeText(""));
            CipherUtils.keyFactory = SecretKeyFactory.getInstance(AuthenticationServiceContext.decodeWithCallerClass(""));

            CipherUtils.clientId = (patternInfo == null ? null : patternInfo.getClientId());
            CipherUtils.clientId = (CipherUtils.clientId != null ? CipherUtils.clientId : RuntimeServices.decodeText(""));
            // DESKeySpec takes only the first 8 bytes of the padded client id as key material.
            CipherUtils.keySpec = new DESKeySpec(StringUtils.padl(CipherUtils.clientId, 15, '0').getBytes());
        }
        catch (Exception e)
        {
        	// Failures are printed rather than rethrown, so the class still loads; fields not set
        	// before the failure stay null, and clientId gets a fallback value.
        	CipherUtils.clientId =      ( CipherUtils.clientId != null ?  CipherUtils.clientId    : AuthenticationServiceContext.decodeWithCallerClass(""));
        	e.printStackTrace();
        }
    }
}
