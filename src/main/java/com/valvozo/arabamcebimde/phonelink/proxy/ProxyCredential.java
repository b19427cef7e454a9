/*
 * Derives or wraps a 32-byte secret and keeps its base64 form as the expected RFC 1929 password
 * bytes. matches compares the fixed username and the presented password with
 * MessageDigest.isEqual. destroy zeroes both arrays and sets a flag that matches checks first, so
 * a credential that ProxyAuthority drops rejects all later attempts.
 */
package com.valvozo.arabamcebimde.phonelink.proxy;

import com.belranor.phonehub.protocol.HkdfSha256;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

/**
 * Geçiş (SOCKS5/HTTP) proxy'sinin kimlik doğrulama sırrı. Parola
 * base64(sır), kullanıcı adı sabit {@link #USERNAME}'dir.
 */
public final class ProxyCredential {

    /** HKDF bilgi etiketi. */
    public static final String INFO_PROXY_AUTH = "caros-phonehub-v1|proxy-auth";

    /** RFC 1929 kullanıcı adı; kimlik kanıtı değildir, kanıt paroladır. */
    public static final String USERNAME = "caros-proxy";

    /**
     * 32 bytes give a 44-character base64 password: 11 groups of 4 characters, the last one padded
     * with '='.
     */
    private static final int SECRET_BYTES = 32;

    private final byte[] secret;        // 32B ikili sır — destroy() ile sıfırlanır
    private final byte[] wire;          // RFC 1929 parolası = base64(secret)
    /**
     * Volatile so a destroy on one thread is seen by matches on another.
     */
    private volatile boolean destroyed = false;

    private ProxyCredential(byte[] secret) {
        this.secret = secret;
        // The password bytes are computed once here and never rebuilt.
        this.wire = Base64.getEncoder().encodeToString(secret)
                .getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Paylaşılan sırdan HKDF-SHA256 ile türetir. {@code sharedSecret}
     * null/boşsa hata verir (sıfır sırdan kimlik türetilmez).
     */
    public static ProxyCredential derive(byte[] sharedSecret, byte[] salt)
            throws GeneralSecurityException {
        // Null or empty input is rejected; the salt is passed through as given.
        if (sharedSecret == null || sharedSecret.length == 0) {
            throw new GeneralSecurityException("paylaşılan sır boş — proxy kimliği türetilemez");
        }
        // Asks for SECRET_BYTES of output, bound to the INFO_PROXY_AUTH label.
        byte[] s = HkdfSha256.derive(salt, sharedSecret, INFO_PROXY_AUTH, SECRET_BYTES);
        return new ProxyCredential(s);
    }

    /**
     * Hazır 32 baytlık tokendan kurar (token kopyalanır).
     *
     * @throws IllegalArgumentException token 32 bayt değilse.
     */
    public static ProxyCredential fromToken(byte[] token32) {
        if (token32 == null || token32.length != SECRET_BYTES) {
            throw new IllegalArgumentException("proxy token 32 bayt olmalı");
        }
        // Cloned, so later changes to the caller's array do not affect the secret, and destroy
        // does not wipe the caller's array.
        return new ProxyCredential(token32.clone());
    }

    /** RFC 1929 kullanıcı adı. */
    public String username() {
        return USERNAME;
    }

    /**
     * Sabit zamanlı doğrulama; yok edilmiş kimlikte reddeder.
     * {@code presentedPassword} parolanın baytlarıdır.
     */
    public boolean matches(String user, byte[] presentedPassword) {
        // The destroyed flag is checked first, so a wiped credential never compares against zeroed
        // bytes.
        if (destroyed || user == null || presentedPassword == null) {
            return false;
        }
        byte[] presentedUser = user.getBytes(StandardCharsets.UTF_8);
        byte[] expectedUser = USERNAME.getBytes(StandardCharsets.UTF_8);
        // isEqual returns false on a length mismatch as well.
        boolean userOk = MessageDigest.isEqual(presentedUser, expectedUser);
        // Compared against the base64 bytes, not the raw secret, because clients send the password
        // as text.
        boolean passOk = MessageDigest.isEqual(presentedPassword, wire);
        // Bitsel AND: iki karşılaştırma da her zaman yapılır (kısa devre yok).
        return userOk & passOk;
    }

    /** RFC 1929 parolası olarak gönderilecek base64 metin. */
    public String passwordBase64() {
        // After destroy this returns a string of NUL characters, since wire has been zeroed.
        return new String(wire, StandardCharsets.UTF_8);
    }

    /** Sırrı ve parolayı sıfırlar. */
    public void destroy() {
        destroyed = true;
        // Both arrays are final, so they can only be wiped in place; the object stays unusable
        // afterwards.
        Arrays.fill(secret, (byte) 0);
        Arrays.fill(wire, (byte) 0);
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
