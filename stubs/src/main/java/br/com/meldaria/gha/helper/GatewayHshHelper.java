// Replacement for br.com.meldaria.gha.helper.GatewayHshHelper (outside platform code), written from its callers.
package br.com.meldaria.gha.helper;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;

/** The hash that stamps a row: SHA-256 (hex) of its key, the application key and the change time. */
public final class GatewayHshHelper {

    private GatewayHshHelper() {
    }

    public static String generate(BigDecimal nuchave, String appKey, Timestamp dhAlter) {
        String text = (nuchave == null ? "" : nuchave.toPlainString()) + "|" + (appKey == null ? "" : appKey) + "|"
                + (dhAlter == null ? "" : String.valueOf(dhAlter.getTime()));
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean compare(String hash, BigDecimal nuchave, String appKey, Timestamp dhAlter) {
        return hash != null && MessageDigest.isEqual(hash.getBytes(StandardCharsets.UTF_8),
                generate(nuchave, appKey, dhAlter).getBytes(StandardCharsets.UTF_8));
    }
}
