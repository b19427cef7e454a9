/*
 * Runs the phone link end to end under Robolectric. The launched app pairs with a CarStandIn
 * listening on loopback, using a scanned QR from either the app's own button or the page's
 * startPairing. The tests then follow the client's state, the saved LAN hint, the foreground
 * notification, relayed notifications, the proxy address and the refusal codes. Each test gets a
 * fresh car and activity and waits on conditions by polling while idling the main looper. tearDown
 * disconnects the client before closing the car. Status is read straight from PhoneLinkClient,
 * while page methods go through Page and must reply with success.
 */
package com.valvozo.arabamcebimde.phonelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;

import com.belranor.phonehub.car.CarStandIn;
import com.belranor.phonehub.protocol.LinkSession;
import com.belranor.pro.phonehub.link.LanBeacon;
import com.belranor.pro.phonehub.link.PhoneHubTrustStore;
import com.belranor.pro.phonehub.link.stub.StandInAndroidKeyStore;
import com.valvozo.arabamcebimde.MainActivity;
import com.valvozo.arabamcebimde.host.Page;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The phone link jobs end to end: the app as it starts, against the car stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class PhoneLinkCarTest {

    private CarStandIn car;
    private MainActivity activity;
    private PhoneLinkClient client;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the car take any free port; tests read it back through car.port() for hints
        // and invitations.
        car = new CarStandIn("127.0.0.1", 0, "127.0.0.1",
                new File(System.getProperty("java.io.tmpdir"), "car-inbox"));
        // Installed before launch, because the activity and client are created right after.
        StandInAndroidKeyStore.install();
        activity = Page.launch().get();
        client = PhoneLinkClient.get(activity);
        // Granted so the link's notifications, checked in the service test, can be posted.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void tearDown() throws Exception {
        // Ends the client's session before the car closes, so each test leaves an idle client.
        client.disconnectByUser();
        car.close();
    }

    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // Deadline of 15 s, checked before each idle of the main looper, with a 5 ms sleep between
        // rounds. The failure names what was awaited.
        for (long end = System.currentTimeMillis() + 15_000; !done.getAsBoolean(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String status(String key) {
        try {
            // optString yields an empty string for a missing key, so awaited comparisons stay
            // false until the key appears.
            return client.statusJson().optString(key);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void awaitState(String state) throws InterruptedException {
        waitFor(state, () -> state.equals(status("state")));
    }

    private void awaitRefusal(String code) throws InterruptedException {
        // A refusal must both set the state to FAILED and set lastError to the code; either one
        // alone keeps waiting.
        waitFor(code, () -> "FAILED".equals(status("state")) && code.equals(status("lastError")));
    }

    /** The LAN hint saved once the session with the car is established. */
    private void awaitHint(String fp) throws InterruptedException {
        waitFor("the LAN hint", () -> ("127.0.0.1:" + car.port()).equals(activity
                .getSharedPreferences("arabam.phonelink.lanhint", 0).getString(fp, null)));
    }

    private boolean carEnded() {
        // Either end state of the car's session counts, whether a clean close or a failure.
        return car.state() == LinkSession.State.CLOSED || car.state() == LinkSession.State.FAILED;
    }

    private JSONObject data(String method, JSONObject options) throws Exception {
        JSONObject reply = Page.call(activity, method, options);
        // Asserts transport success only; refusal codes inside data are checked by the callers.
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("data");
    }

    /**
     * The proxy listens on the Wi-Fi IPv4 address, never a loopback one: the shadowed Wi-Fi
     * network gets one of this machine's own addresses (only bound, never connected to).
     */
    public static InetAddress wifiOnOwnIpv4(ConnectivityManager cm) throws IOException {
        // Takes the first non-loopback IPv4 address over all interfaces, in enumeration order.
        InetAddress own = null;
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                if (own == null && a instanceof Inet4Address && !a.isLoopbackAddress()) own = a;
            }
        }
        assertTrue("this machine has no non-loopback IPv4 address", own != null);
        for (Network n : cm.getAllNetworks()) {
            // Every network with Wi-Fi transport gets that address with a /24 prefix, replacing
            // its link properties.
            if (cm.getNetworkCapabilities(n).hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                LinkProperties lp = new LinkProperties();
                lp.addLinkAddress(new LinkAddress(own, 24));
                shadowOf(cm).setLinkProperties(n, lp);
            }
        }
        return own;
    }

    /** The app's own QR button, the scanner answering with {@code text}. */
    private void scanWithButton(String text) {
        // The QR button is the content view's last child, so a view added after it would change
        // what is clicked.
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.getChildAt(content.getChildCount() - 1).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // Answers the scanner activity the click started, passing the text as the SCAN_RESULT
        // extra.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", text));
    }

    /** The page's startPairing, the scanner answering with {@code text}; the call's data. */
    private JSONObject scanWithPlugin(String text) throws Exception {
        // startPairing launches the scanner asynchronously, so the scanner intent is polled for
        // before it is answered.
        String id = Page.post(activity, "startPairing", null);
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult[] scan = new ShadowActivity.IntentForResult[1];
        // The assignment inside the lambda keeps the intent that ended the wait.
        waitFor("scanner", () -> (scan[0] = shadow.getNextStartedActivityForResult()) != null);
        shadow.receiveResult(scan[0].intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", text));
        JSONObject reply = Page.await(id);
        // Even a refused scan replies with success; the refusal sits in data as errorCode.
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("data");
    }

    @Test
    public void qrPairingShowsTheCarToThePageThenStoresItsApAndForgetsIt() throws Exception {
        scanWithButton(car.newQr(0));
        awaitState("CONNECTED");
        String fp = car.fingerprint();
        // Waiting for the hint as well as CONNECTED ensures the established stage has run before
        // the diagnostics are read.
        awaitHint(fp);

        JSONObject status = data("getStatus", null);
        assertEquals("CONNECTED", status.getString("state"));
        assertEquals(fp, status.getString("carId"));
        // The session with this car reports protocol version 2.
        assertEquals(2, status.getInt("protocolVersion"));

        JSONObject trusted = data("listTrustedCars", null).getJSONArray("cars").getJSONObject(0);
        assertEquals(fp, trusted.getString("carId"));
        assertTrue(trusted.getBoolean("connectedNow"));

        JSONObject diag = data("getDiagnostics", null);
        JSONObject session = diag.getJSONObject("session");
        assertEquals("CONNECTED", session.getString("state"));
        // The QR-based session is bound to its invitation and encrypted, and the events include
        // both the connect-hint and established stages.
        assertTrue(session.getBoolean("invitationBound"));
        assertTrue(session.getBoolean("encryptionActive"));
        String events = diag.getJSONArray("events").toString();
        assertTrue(events, events.contains("\"stage\":\"connect-hint\"")
                && events.contains("\"stage\":\"established\""));

        // The car sends access point details over the link; the app stores them per car, and
        // AracAgi.var reports them for fp.
        assertTrue(car.sendLinkAp("DIRECT-ab-Arac_1", "abcdef123456"));
        waitFor("link.ap stored", () -> AracAgi.var(activity, fp));

        // Forgetting the connected car also ends the link. The client goes IDLE, the car's session
        // ends, the trust list empties and the stored access point is gone.
        assertTrue(data("forgetCar", new JSONObject().put("carId", fp)).getBoolean("forgotten"));
        awaitState("IDLE");
        waitFor("the car's session to end", this::carEnded);
        assertEquals(0, data("listTrustedCars", null).getJSONArray("cars").length());
        assertFalse(AracAgi.var(activity, fp));
    }

    @Test
    public void foregroundServiceFollowsTheLinkThroughAReconnectAndItsActionDisconnects()
            throws Exception {
        scanWithButton(car.newQr(0));
        awaitState("CONNECTED");
        // Started-service intents are drained every round because the client may start the service
        // more than once; only the last one's text is checked.
        List<Intent> started = new ArrayList<>();
        waitFor("service start while connected", () -> {
            for (Intent i; (i = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
                started.add(i);
            }
            return !started.isEmpty()
                    && "Araca bağlı".equals(started.get(started.size() - 1).getStringExtra("text"));
        });
        // Built from that last intent and started, so its shadow holds the foreground
        // notification.
        PhoneLinkService service = Robolectric.buildService(PhoneLinkService.class,
                started.get(started.size() - 1)).create().startCommand(0, 1).get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("Araca bağlı", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        // Dropping the link from the car's side makes the client reconnect. Notification 4711 must
        // show the reconnecting text before the state returns to CONNECTED.
        car.dropLink();
        waitFor("the reconnecting text", () -> shadowOf(nm).getNotification(4711) != null
                && "Araca yeniden bağlanılıyor…".equals(shadowOf(nm).getNotification(4711)
                        .extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
        awaitState("CONNECTED");
        // The car takes the trusted phone back without a new QR.
        waitFor("the car to take the trusted phone back", () -> car.state() == LinkSession.State.CONNECTED);

        // The notification's first action carries the disconnect intent. Feeding its saved intent
        // to the service ends the link and stops the service.
        Intent disconnect = shadowOf(shadowOf(nm).getNotification(4711).actions[0].actionIntent)
                .getSavedIntent();
        service.onStartCommand(disconnect, 0, 2);
        awaitState("IDLE");
        waitFor("the car's session to end", this::carEnded);
        waitFor("the service to stop", () -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void beaconPairingThenAMessagingNotificationAndAProxyTokenReachTheCar()
            throws Exception {
        // The address the proxy is expected to bind, given to the Wi-Fi network before pairing
        // starts.
        InetAddress own = wifiOnOwnIpv4(activity.getSystemService(ConnectivityManager.class));
        // A QR without lan=: the phone finds the car by its beacon and keeps that as its hint.
        // An earlier test's phone may still listen for a beacon (6 s at most): wait for the port.
        waitFor("UDP 47653 to be free", () -> {
            try (DatagramSocket busy = new DatagramSocket(LanBeacon.UDP_PORT)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        String fp = car.fingerprint();
        // Null address and port -1 give an invitation with no lan part, so the phone finds the car
        // through its UDP beacon. The saved hint then names the car's loopback address and port.
        scanWithButton(car.invitations.create(fp, null, -1, System.nanoTime() / 1_000_000,
                System.currentTimeMillis(), 0).toUri());
        awaitHint(fp);

        // A package with a label is installed so the relayed notification can name the app by that
        // label.
        PackageInfo app = new PackageInfo();
        app.packageName = "com.whatsapp";
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        app.applicationInfo.nonLocalizedLabel = "WhatsApp";
        shadowOf(activity.getPackageManager()).installPackage(app);
        Notification message = new Notification.Builder(activity, "chat")
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setContentTitle("Ayşe").setContentText("Yoldayım, 5 dk").build();
        // The listener is driven directly, as for a posted notification in the message category.
        Robolectric.buildService(PhoneNotificationListener.class).create().get()
                .onNotificationPosted(new StatusBarNotification("com.whatsapp", "com.whatsapp", 7,
                        null, 10123, 0, message, Process.myUserHandle(), null, 0));
        waitFor("NOTIFICATION_POST at the car", () -> !car.notifications.isEmpty());
        // The first message at the car is a NOTIFICATION_POST carrying the app label, the title as
        // sender and the content text.
        JSONObject post = new JSONObject(car.notifications.get(0));
        assertEquals("NOTIFICATION_POST", post.getString("type"));
        assertEquals("WhatsApp", post.getString("appName"));
        assertEquals("Ayşe", post.getString("sender"));
        assertEquals("Yoldayım, 5 dk", post.getString("text"));

        // On a proxy token the phone starts its proxy and reports "address:port", and that address
        // must be the Wi-Fi one set above.
        assertTrue(car.sendProxyToken());
        waitFor("proxy.ready at the car", () -> !car.proxyReady.isEmpty());
        String ready = car.proxyReady.get(0);
        assertTrue(ready, ready.startsWith(own.getHostAddress() + ":"));
        // The port is parsed from what follows the last colon.
        int port = Integer.parseInt(ready.substring(ready.lastIndexOf(':') + 1));
        // Binding the same address and port must fail with BindException; a successful bind means
        // nothing holds it, and the test fails.
        try (ServerSocket probe = new ServerSocket()) {
            probe.bind(new InetSocketAddress(own, port));
            fail("nothing listens on " + ready);
        } catch (BindException expected) {
            // The proxy holds that port on that address.
        }
    }

    @Test
    public void pluginPairingRefusesBadQrUsedOrLateInvitationsAndAnotherCar() throws Exception {
        // A QR that is not a phone-link invitation is refused at once, with the code inside data.
        assertEquals("QR_NOT_PHONE_LINK",
                scanWithPlugin("https://example.com/not-a-car").getString("errorCode"));
        String qr = car.newQr(0);
        JSONObject paired = scanWithPlugin(qr);
        assertTrue(paired.getBoolean("ok"));
        assertEquals(car.fingerprint(), paired.getString("carId"));
        awaitState("CONNECTED");

        // The car's invitation is claimed once: the same QR again is used, a late one expired.
        scanWithPlugin(qr);
        awaitRefusal("INVITATION_USED");
        String late = car.newQr(1);
        // The second invitation is used only after a 5 ms pause, late enough to be refused as
        // expired.
        Thread.sleep(5);
        scanWithPlugin(late);
        awaitRefusal("INVITATION_EXPIRED");

        // A QR naming another car's fingerprint: the car at that address is refused.
        scanWithPlugin(car.invitations.create("0123456789abcdef0123456789abcdef", "127.0.0.1",
                car.port(), System.nanoTime() / 1_000_000, System.currentTimeMillis(), 0).toUri());
        // The invitation points at this car's address and port but names a different fingerprint,
        // so the phone refuses the car it reaches.
        awaitRefusal("FINGERPRINT_MISMATCH");

        // A trusted car that does not know this phone asks its user; the phone refuses.
        try (CarStandIn stranger = new CarStandIn("127.0.0.1", 0, "127.0.0.1",
                new File(System.getProperty("java.io.tmpdir"), "car-inbox"))) {
            // The stranger is trusted locally and given a hint, so otomatikBaglan with "acl"
            // reaches it without any QR. The car does not know this phone, and the attempt ends
            // with PAIRING_REJECTED.
            new PhoneHubTrustStore(activity, "arabam.phonelink.trust")
                    .trustPeer(stranger.fingerprint(), "Araç", 2, 1);
            activity.getSharedPreferences("arabam.phonelink.lanhint", 0).edit()
                    .putString(stranger.fingerprint(), "127.0.0.1:" + stranger.port()).commit();
            client.otomatikBaglan(stranger.fingerprint(), "acl");
            awaitRefusal("PAIRING_REJECTED");
        }

        // After the WebView loads a page from another origin, a call posted from that origin is
        // refused with success false and error code ORIGIN_NOT_ALLOWED.
        activity.getBridge().getWebView().loadUrl("https://example.com/");
        JSONObject denied = Page.await(Page.post(activity, "https://example.com", "getStatus", null));
        assertFalse(denied.getBoolean("success"));
        assertEquals("ORIGIN_NOT_ALLOWED", denied.getJSONObject("error").getString("code"));
    }
}
