/*
 * The phone's link identity: an EC P-256 key pair kept in the Android Keystore under one alias and
 * created there on first use, so the private part never leaves the keystore and the identity
 * survives app restarts. The handshake sends the public key as X.509 SubjectPublicKeyInfo and
 * signs with SHA256withECDSA. Whether the key sits in secure hardware is read from its KeyInfo for
 * the diagnostics; any failure to read it counts as software.
 */
package com.belranor.pro.phonehub.link;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import com.belranor.phonehub.protocol.LinkIdentitySigner;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;

/** Android Keystore'daki EC P-256 kimlik anahtarıyla imzalar. */
public final class KeystoreIdentitySigner implements LinkIdentitySigner {

    private static final String KEYSTORE = "AndroidKeyStore";

    private final String alias;
    /** İlk kullanımda yüklenir ya da üretilir; sonra sabit. */
    private KeyPair keys;

    public KeystoreIdentitySigner(String alias) {
        this.alias = alias;
    }

    @Override
    public byte[] identityPublicKeySpki() {
        return keys().getPublic().getEncoded();
    }

    @Override
    public boolean isHardwareBacked() {
        try {
            PrivateKey key = keys().getPrivate();
            KeyInfo info = KeyFactory.getInstance(key.getAlgorithm(), KEYSTORE)
                    .getKeySpec(key, KeyInfo.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // UNKNOWN_SECURE still means secure hardware, only of an unreported kind.
                int level = info.getSecurityLevel();
                return level == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT
                        || level == KeyProperties.SECURITY_LEVEL_STRONGBOX
                        || level == KeyProperties.SECURITY_LEVEL_UNKNOWN_SECURE;
            }
            return info.isInsideSecureHardware();
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    @Override
    public byte[] sign(byte[] data) {
        try {
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initSign(keys().getPrivate());
            s.update(data);
            return s.sign();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("kimlik imzasi atilamadi", e);
        }
    }

    /** Anahtar çiftini keystore'dan okur; takma adda anahtar yoksa üretir. */
    private synchronized KeyPair keys() {
        if (keys != null) return keys;
        try {
            KeyStore ks = KeyStore.getInstance(KEYSTORE);
            ks.load(null);
            if (ks.containsAlias(alias)) {
                keys = new KeyPair(ks.getCertificate(alias).getPublicKey(),
                        (PrivateKey) ks.getKey(alias, null));
            } else {
                KeyPairGenerator g = KeyPairGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_EC, KEYSTORE);
                g.initialize(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                        .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .build());
                keys = g.generateKeyPair();
            }
            return keys;
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("kimlik anahtari yok", e);
        }
    }
}
