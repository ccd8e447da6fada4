// Stand-in for br.com.meldaria.fog.account.Analytics, the scrambling of account credentials sent to the maker's
// cloud. No secret is applied here: the text is only carried as Base64 (e, encode) and read back (decode,
// decrypt), so values this program wrote round-trip, and nothing the maker scrambled is decoded.
package br.com.meldaria.fog.account;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class Analytics {

    private Analytics() {
    }

    public static String e(byte[] value) {
        return encode(value);
    }

    public static String encode(byte[] value) {
        return Base64.getEncoder().encodeToString(value);
    }

    /** The text of bytes that encode wrote and the caller already turned back from Base64. */
    public static String decode(byte[] value) {
        return new String(value, StandardCharsets.UTF_8);
    }

    public static String decrypt(byte[] value) {
        return decode(value);
    }
}
