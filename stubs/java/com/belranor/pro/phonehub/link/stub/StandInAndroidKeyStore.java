/*
 * Stands in for the device's "AndroidKeyStore" JCA provider (the Android Keystore), which neither
 * Robolectric nor a plain JVM has. It offers only what KeystoreIdentitySigner uses: a KeyStore
 * whose entries are key pairs, and an EC KeyPairGenerator taking a KeyGenParameterSpec that stores
 * the generated pair under the spec's alias. Keys live in memory for the life of the process and
 * are ordinary software keys, so signatures come from the JDK's EC provider; there is no KeyInfo,
 * so the signer reports the key as not hardware-backed. Tests and runs call install(); the app
 * never names this class.
 */
package com.belranor.pro.phonehub.link.stub;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PublicKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Bellekte anahtar tutan "AndroidKeyStore" yerine geçen sağlayıcı. */
public final class StandInAndroidKeyStore extends Provider {

    static final Map<String, KeyPair> KEYS = new ConcurrentHashMap<>();

    private StandInAndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "stand-in for the Android Keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.EC", Generator.class.getName());
    }

    /** Sağlayıcıyı kurar; başka bir sınıf yükleyiciden kalmış kopyanın yerini alır. */
    public static synchronized void install() {
        Provider p = Security.getProvider("AndroidKeyStore");
        if (p != null && p.getClass() == StandInAndroidKeyStore.class) return;
        if (p != null) Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new StandInAndroidKeyStore());
    }

    /** Üretilen çifti spec'teki takma adla saklar. */
    public static final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec expected");
            }
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec expected");
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                AlgorithmParameterSpec curve = spec.getAlgorithmParameterSpec();
                KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
                g.initialize(curve != null ? curve : new ECGenParameterSpec("secp256r1"));
                KeyPair kp = g.generateKeyPair();
                KEYS.put(spec.getKeystoreAlias(), kp);
                return kp;
            } catch (java.security.GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Bellekteki çiftleri gösteren KeyStore; yazma işlemleri yok. */
    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyPair kp = KEYS.get(alias);
            return kp == null ? null : kp.getPrivate();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyPair kp = KEYS.get(alias);
            return kp == null ? null : new PublicKeyCertificate(kp.getPublic());
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate c = engineGetCertificate(alias);
            return c == null ? null : new Certificate[] {c};
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] pw, Certificate[] chain)
                throws KeyStoreException {
            throw new KeyStoreException("read-only stand-in");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
                throws KeyStoreException {
            throw new KeyStoreException("read-only stand-in");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert)
                throws KeyStoreException {
            throw new KeyStoreException("read-only stand-in");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("read-only stand-in");
        }
    }

    /** Yalnız kamusal anahtarı taşıyan sertifika; keystore'un öz-imzalı sertifikası yerine. */
    static final class PublicKeyCertificate extends Certificate {
        private final PublicKey key;

        PublicKeyCertificate(PublicKey key) {
            super("stand-in");
            this.key = key;
        }

        @Override
        public PublicKey getPublicKey() {
            return key;
        }

        @Override
        public byte[] getEncoded() {
            return key.getEncoded();
        }

        @Override
        public void verify(PublicKey k) {
            throw new UnsupportedOperationException("stand-in certificate has no signature");
        }

        @Override
        public void verify(PublicKey k, String sigProvider) {
            throw new UnsupportedOperationException("stand-in certificate has no signature");
        }

        @Override
        public String toString() {
            return "stand-in certificate for " + key.getAlgorithm() + " key";
        }
    }
}
