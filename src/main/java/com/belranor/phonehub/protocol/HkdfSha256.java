/*
 * RFC 5869 HKDF with HMAC-SHA256: extract a pseudorandom key from the input keying material under
 * the salt, then expand it with the info label into as many bytes as asked. An absent or empty
 * salt is a string of 32 zero bytes, as the RFC says. The pseudorandom key and every block are
 * zeroed before returning.
 */
package com.belranor.phonehub.protocol;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** HKDF-SHA256 anahtar türetimi (RFC 5869). */
public final class HkdfSha256 {

    private static final int HASH_LEN = 32;

    private HkdfSha256() {}

    /**
     * {@code length} bayt türetir; info UTF-8 olarak kullanılır.
     *
     * @throws GeneralSecurityException ikm yoksa, uzunluk 1..8160 dışındaysa ya da HMAC yoksa
     */
    public static byte[] derive(byte[] salt, byte[] ikm, String info, int length)
            throws GeneralSecurityException {
        return derive(salt, ikm, info == null ? new byte[0] : info.getBytes(StandardCharsets.UTF_8), length);
    }

    /** Same as the public form with raw info bytes; the RFC's test vectors use non-text info. */
    static byte[] derive(byte[] salt, byte[] ikm, byte[] info, int length)
            throws GeneralSecurityException {
        if (ikm == null || length < 1 || length > 255 * HASH_LEN) {
            throw new GeneralSecurityException("HKDF girdisi geçersiz");
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        // SecretKeySpec refuses an empty key, and the RFC defines the empty salt as zeros anyway.
        mac.init(new SecretKeySpec(salt == null || salt.length == 0 ? new byte[HASH_LEN] : salt, "HmacSHA256"));
        byte[] prk = mac.doFinal(ikm);
        byte[] t = new byte[0];
        try {
            mac.init(new SecretKeySpec(prk, "HmacSHA256"));
            byte[] out = new byte[length];
            // T(i) = HMAC(PRK, T(i-1) | info | i), concatenated until length bytes exist.
            for (int i = 1, pos = 0; pos < length; i++) {
                mac.update(t);
                mac.update(info);
                mac.update((byte) i);
                Arrays.fill(t, (byte) 0);
                t = mac.doFinal();
                int n = Math.min(HASH_LEN, length - pos);
                System.arraycopy(t, 0, out, pos, n);
                pos += n;
            }
            return out;
        } finally {
            Arrays.fill(prk, (byte) 0);
            Arrays.fill(t, (byte) 0);
        }
    }
}
