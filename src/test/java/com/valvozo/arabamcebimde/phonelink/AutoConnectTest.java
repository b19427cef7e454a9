/*
 * Tests the auto-connect path of the phone link under Robolectric. The page's setupAutoConnect
 * asks for BLUETOOTH_CONNECT, starts a companion-device association and saves the newly associated
 * address against the trusted car. getAutoConnectStatus reports support, saved addresses and
 * permission. An ACL broadcast or a companion presence event for a saved address starts a
 * connection to that car. The tests trust cars through the same trust store the app reads, drive
 * the page through Page calls, and poll its replies while idling the main looper, because the app
 * posts its results back to that looper.
 */
package com.valvozo.arabamcebimde.phonelink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.companion.CompanionDeviceManager;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.belranor.pro.phonehub.link.PhoneHubTrustStore;
import com.belranor.pro.phonehub.link.stub.StandInAndroidKeyStore;
import com.valvozo.arabamcebimde.MainActivity;
import com.valvozo.arabamcebimde.host.Page;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCompanionDeviceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AutoConnectTest {
    /**
     * Fingerprint of the car the tests trust and then expect as carId; it is used only as an
     * opaque identifier.
     */
    private static final String CAR = "0123456789abcdef0123456789abcdef";
    /**
     * Saved in this upper-case form, while associations below register it lower-cased, so lookups
     * must match across case.
     */
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    private Application app;

    @Before
    public void setUp() {
        // Installed before any trust store is created, so both trust and the launched activity
        // work against this key store.
        StandInAndroidKeyStore.install();
        app = RuntimeEnvironment.getApplication();
    }

    private void trust(String fp) {
        // Writes fp into the trust store the app reads, named "Araç", with the value 2 and the
        // current time.
        new PhoneHubTrustStore(app, "arabam.phonelink.trust").trustPeer(fp, "Araç", 2,
                System.currentTimeMillis());
    }

    private void cdmFeature(boolean on) {
        // With the feature off, setupAutoConnect refuses with CDM_UNSUPPORTED and
        // getAutoConnectStatus reports supported false.
        shadowOf(app.getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_COMPANION_DEVICE_SETUP, on);
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 15 s. Each round idles the main looper so callbacks the app posted there
        // run, then sleeps 10 ms. Passing the deadline fails with "timed out".
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static JSONObject data(MainActivity a, String method) throws Exception {
        // Synchronous page call with no options. A reply without success fails here with the whole
        // reply as the message; otherwise only the inner data object is returned.
        JSONObject r = Page.call(a, method, null);
        assertTrue(r.toString(), r.getBoolean("success"));
        return r.getJSONObject("data");
    }

    private static String errorCode(JSONObject reply) throws Exception {
        // Refusals arrive as a successful reply whose data has ok false plus an errorCode, so ok
        // is checked first.
        assertFalse(reply.getJSONObject("data").getBoolean("ok"));
        return reply.getJSONObject("data").getString("errorCode");
    }

    private static List<String> autoEvents(JSONObject diag) throws Exception {
        List<String> out = new ArrayList<>();
        JSONArray ev = diag.getJSONArray("events");
        for (int i = 0; i < ev.length(); i++) {
            // Keeps only the details of events whose stage is auto-connect, in list order, so
            // tests can assert the exact sequence.
            if ("auto-connect".equals(ev.getJSONObject(i).getString("stage"))) {
                out.add(ev.getJSONObject(i).getString("details"));
            }
        }
        return out;
    }

    /** Waits until the page sees an auto-connect under way, checks it aims at CAR. */
    private static void assertConnecting(MainActivity a, String event) throws Exception {
        // One-slot array so the polling lambda can hand out its last snapshot; a local variable
        // could not be assigned from inside the lambda.
        JSONObject[] d = new JSONObject[1];
        until(() -> {
            try {
                d[0] = data(a, "getDiagnostics");
                return !"IDLE".equals(d[0].getString("state"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The snapshot that ended the wait is the one checked. It must hold exactly one
        // auto-connect event with the given text, state CONNECTING and carId CAR.
        assertEquals(List.of(event), autoEvents(d[0]));
        assertEquals("CONNECTING", d[0].getString("state"));
        assertEquals(CAR, d[0].getString("carId"));
    }

    private static void disconnect(MainActivity a) throws Exception {
        // Ends the session as the user would, then waits for getStatus to report IDLE.
        PhoneLinkClient.get(a).disconnectByUser();
        until(() -> {
            try {
                return "IDLE".equals(data(a, "getStatus").getString("state"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void setupAutoConnectAsksBtThenSavesTheNewlyAssociatedAddressForTheCar() throws Exception {
        // Trusted before launch so that setupAutoConnect finds a car.
        trust(CAR);
        ActivityController<MainActivity> c = Page.launch();
        MainActivity a = c.get();
        ShadowActivity act = shadowOf(a);
        ShadowCompanionDeviceManager cdm = shadowOf(a.getSystemService(CompanionDeviceManager.class));
        // An association present before setup must not become the car's address; the first round's
        // last assertion checks this.
        cdm.addAssociation("11:22:33:44:55:66");
        String id = Page.post(a, "setupAutoConnect", null);
        // The permission prompt comes asynchronously after the post, so the test waits for it
        // before answering.
        until(() -> act.getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = act.getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_CONNECT},
                asked.requestedPermissions);
        // Granted in the shadow app before the result is delivered, so checks made after the
        // result see the permission held.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The association request starts only after the grant; waiting for its callback follows
        // that order.
        until(() -> cdm.getLastAssociationCallback() != null);
        IntentSender chooser = PendingIntent.getActivity(a, 0, new Intent(),
                PendingIntent.FLAG_IMMUTABLE).getIntentSender();
        // Reporting a found device must make the activity launch exactly this chooser
        // IntentSender.
        cdm.getLastAssociationCallback().onDeviceFound(chooser);
        assertEquals(chooser, act.getLastIntentSenderRequest().intentSender);
        // Simulates the user picking the car: a new lower-cased association appears, and
        // pause/resume returns control to the app as when the chooser closes.
        cdm.addAssociation(MAC.toLowerCase());
        c.pause().resume();
        assertTrue(Page.await(id).getJSONObject("data").getBoolean("ok"));
        // The new address maps to CAR even when looked up in upper case, while the older
        // association stays unmapped.
        assertEquals(CAR, AracVarligi.aracOf(a, MAC));
        assertNull(AracVarligi.aracOf(a, "11:22:33:44:55:66"));

        // Kept so the second round waits for a fresh callback instead of reusing this one.
        CompanionDeviceManager.Callback first = cdm.getLastAssociationCallback();
        id = Page.post(a, "setupAutoConnect", null);
        until(() -> cdm.getLastAssociationCallback() != first);
        cdm.getLastAssociationCallback().onDeviceFound(chooser);
        // This time no association is added before resuming, so the call ends with CANCELLED.
        c.pause().resume();
        assertEquals("CANCELLED", errorCode(Page.await(id)));
    }

    @Test
    public void setupAutoConnectRefusals() throws Exception {
        // Nothing is trusted and BLUETOOTH_CONNECT is not granted, yet the refusal is
        // BT_PERMISSION_DENIED, so the permission is checked before trust.
        MainActivity a = Page.launch().get();
        String id = Page.post(a, "setupAutoConnect", null);
        until(() -> shadowOf(a).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("BT_PERMISSION_DENIED", errorCode(Page.await(id)));

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // With the permission granted, no prompt appears and a synchronous call returns the
        // refusal. Trust is checked before companion device support.
        assertEquals("NO_TRUSTED_CAR", errorCode(Page.call(a, "setupAutoConnect", null)));
        trust(CAR);
        cdmFeature(false);
        assertEquals("CDM_UNSUPPORTED", errorCode(Page.call(a, "setupAutoConnect", null)));
    }

    @Test
    public void autoConnectStatusReportsSupportSavedAddressesAndPermission() throws Exception {
        // The feature is off and no permission is held at launch, so supported and btPermission
        // are false and no address is saved.
        cdmFeature(false);
        MainActivity a = Page.launch().get();
        JSONObject s = data(a, "getAutoConnectStatus");
        assertFalse(s.getBoolean("supported"));
        assertEquals(0, s.getInt("registeredCars"));
        assertFalse(s.getBoolean("btPermission"));
        cdmFeature(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // One saved address makes registeredCars 1 even though no car is trusted here.
        AracVarligi.kaydet(a, MAC, CAR);
        s = data(a, "getAutoConnectStatus");
        assertTrue(s.getBoolean("supported"));
        assertEquals(1, s.getInt("registeredCars"));
        assertTrue(s.getBoolean("btPermission"));
    }

    @Test
    public void aclBroadcastAndCompanionPresenceOfASavedAddressConnectToThatCar() throws Exception {
        // Gives the app a second trusted car, so it must choose by the saved address rather than
        // by trust alone.
        String other = "fedcba9876543210fedcba9876543210";
        trust(other);
        trust(other);
        trust(CAR);
        MainActivity a = Page.launch().get();
        AracVarligi.kaydet(a, MAC, CAR);
        BluetoothManager bm = a.getSystemService(BluetoothManager.class);
        // Created directly so the test can call its presence callback itself.
        AracVarlikServisi servis = Robolectric.buildService(AracVarlikServisi.class).create().get();
        // This address is not saved, so neither its ACL broadcast nor its companion presence may
        // start a connection; the state stays IDLE.
        a.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(
                BluetoothDevice.EXTRA_DEVICE, bm.getAdapter().getRemoteDevice("AA:BB:CC:DD:EE:09")));
        servis.onDeviceAppeared("aa:bb:cc:dd:ee:09");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("IDLE", data(a, "getStatus").getString("state"));

        a.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(
                BluetoothDevice.EXTRA_DEVICE, bm.getAdapter().getRemoteDevice(MAC)));
        assertConnecting(a, "acl: baglaniliyor");

        // A second activity and a fresh service. Presence reported in lower case must still match
        // the saved address and appear in b's diagnostics as the cdm event.
        MainActivity b = Page.launch().get();
        Robolectric.buildService(AracVarlikServisi.class).create().get()
                .onDeviceAppeared(MAC.toLowerCase());
        assertConnecting(b, "cdm: baglaniliyor");
        // Leaves the link idle again.
        disconnect(b);
    }
}
