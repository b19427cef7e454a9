/*
 * Checks that KeystoreIdentitySigner keeps one key per alias and signs verifiably. Also checks
 * that PhoneHubTrustStore records survive a new instance, count repeats and can be forgotten.
 */
package com.belranor.pro.phonehub.link;

import static org.junit.Assert.*;

import com.belranor.pro.phonehub.link.stub.StandInAndroidKeyStore;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LinkIdentityAndTrustTest {
    private static final String A = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa";
    private static final String B = "bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb";

    @Test
    public void identityKeySignsVerifiablyAndSurvivesNewInstance() throws Exception {
        StandInAndroidKeyStore.install();
        byte[] spki = new KeystoreIdentitySigner("id-test").identityPublicKeySpki();
        // A second instance with the same alias must reuse the stored key: its SPKI matches, and
        // its signature verifies under the first instance's key.
        KeystoreIdentitySigner again = new KeystoreIdentitySigner("id-test");
        byte[] data = "transcript".getBytes("UTF-8");
        byte[] sig = again.sign(data);
        assertArrayEquals(spki, again.identityPublicKeySpki());
        ECPublicKey pub = (ECPublicKey) KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(spki));
        // A 256-bit field pins the key to a 256-bit curve, matching SHA256withECDSA below.
        assertEquals(256, pub.getParams().getCurve().getField().getFieldSize());
        Signature v = Signature.getInstance("SHA256withECDSA");
        v.initVerify(pub);
        v.update(data);
        assertTrue(v.verify(sig));
        // A different alias gets a different key.
        assertFalse(java.util.Arrays.equals(spki,
                new KeystoreIdentitySigner("id-other").identityPublicKeySpki()));
    }

    @Test
    public void trustStorePersistsCountsHonoursVersionAndForgets() {
        PhoneHubTrustStore t = new PhoneHubTrustStore(RuntimeEnvironment.getApplication(), "trust");
        // B is recorded twice, so its count is 2 and its alias is the latest, B2; A is recorded
        // once.
        t.trustPeer(B, "B", 2, 2000);
        t.trustPeer(A, "A", 1, 1000);
        t.trustPeer(B, "B2", 1, 3000);
        // A new instance on the same name must read back what the first one stored.
        PhoneHubTrustStore fresh = new PhoneHubTrustStore(RuntimeEnvironment.getApplication(), "trust");
        List<PhoneHubTrustStore.Record> l = fresh.list();
        assertEquals(2, l.size());
        assertEquals(A, l.get(0).fingerprint);
        assertEquals(1, l.get(0).connectCount);
        assertEquals(B, l.get(1).fingerprint);
        assertEquals(2, l.get(1).connectCount);
        assertEquals("B2", l.get(1).alias);
        assertEquals("PAIRED", l.get(1).origin);
        // B stays trusted at 2 even though its latest record passed 1, while A, recorded at 1, is
        // not trusted at 2.
        assertTrue(fresh.isTrusted(B, 2));
        assertTrue(fresh.isTrusted(A, 1));
        assertFalse(fresh.isTrusted(A, 2));
        // forget reports whether a record was removed: true the first time, false once it is gone.
        assertTrue(fresh.forget(A));
        assertFalse(fresh.forget(A));
        assertFalse(fresh.isTrusted(A, 1));
        assertEquals(1, fresh.list().size());
    }
}
