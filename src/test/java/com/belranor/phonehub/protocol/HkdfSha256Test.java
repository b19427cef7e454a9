/*
 * Known-answer check of HkdfSha256.derive: fixed hex inputs and a length of 42 must give one fixed
 * 42-byte output.
 */
package com.belranor.phonehub.protocol;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;

import org.junit.Test;

public class HkdfSha256Test {

    private static byte[] hex(String h) {
        // Prefixing 10 keeps leading zero bytes that BigInteger would drop; copyOfRange strips
        // that byte again, so 0b0b yields {0x0b, 0x0b}.
        byte[] b = new BigInteger("10" + h, 16).toByteArray();
        return java.util.Arrays.copyOfRange(b, 1, b.length);
    }

    @Test
    public void rfc5869TestCase1() throws Exception {
        byte[] okm = HkdfSha256.derive(hex("000102030405060708090a0b0c"),
                hex("0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b"), hex("f0f1f2f3f4f5f6f7f8f9"), 42);
        assertEquals("3cb25f25faacd57a90434f64d0362f2a2d2d0a90cf1a5a4c5db02d56ecc4c5bf34007208d5b887185865",
                String.format("%084x", new BigInteger(1, okm)));
    }
}
