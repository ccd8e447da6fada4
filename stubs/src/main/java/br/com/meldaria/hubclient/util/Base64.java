// Replacement for br.com.meldaria.hubclient.util.Base64 (outside platform code), written from its callers.
package br.com.meldaria.hubclient.util;

public final class Base64 {

    private Base64() {
    }

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /** Decodes Base64 text; line breaks in it are allowed. */
    public static byte[] decode(String text) {
        return java.util.Base64.getMimeDecoder().decode(text);
    }
}
