/*
 * Keeps one phone-side link to one car, identified by its fingerprint, and reports its state. The
 * public commands and the reconnect logic all post their work to a single-threaded worker. There,
 * connectOnce joins the car's access point or finds a Wi-Fi network, then tries LAN candidates, a
 * LAN beacon and finally Bluetooth RFCOMM, and starts a LinkSession on the first channel that
 * opens. A generation counter is raised for every new session and on every close; session
 * callbacks carry their generation, so those from a replaced or closed session are ignored.
 * Failures go to PhoneLinkReconnect through ReconnectEnv, which schedules retries back onto the
 * same worker, while volatile fields let the JSON views read state from any thread.
 */
package com.valvozo.arabamcebimde.phonelink;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.valvozo.arabamcebimde.phonelink.proxy.ProxyIntegration;
import com.valvozo.arabamcebimde.phonelink.proxy.ProxyMetrics;
import com.belranor.phonehub.protocol.LinkDiagnosticBuffer;
import com.belranor.phonehub.protocol.LinkDiagnosticEvent;
import com.belranor.phonehub.protocol.LinkErrorCode;
import com.belranor.phonehub.protocol.LinkSession;
import com.belranor.phonehub.protocol.LinkSessionSnapshot;
import com.belranor.phonehub.protocol.PairingInvitation;
import com.belranor.pro.phonehub.link.KeystoreIdentitySigner;
import com.belranor.pro.phonehub.link.LanAddressPolicy;
import com.belranor.pro.phonehub.link.LanBeacon;
import com.belranor.pro.phonehub.link.LanClientConnector;
import com.belranor.pro.phonehub.link.PhoneHubChannel;
import com.belranor.pro.phonehub.link.PhoneHubTrustStore;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Telefon tarafı PhoneLink istemcisi: araçla eşleşme, bağlantı ve oturum yönetimi.
 */
public final class PhoneLinkClient implements LinkSession.Listener {

    /** Durum değerleri: IDLE, CONNECTING, HANDSHAKING,
     *  CONNECTED, RECONNECTING, DEGRADED, FAILED. */
    public static final String STATE_IDLE = "IDLE";
    public static final String STATE_CONNECTING = "CONNECTING";
    public static final String STATE_HANDSHAKING = "HANDSHAKING";
    public static final String STATE_CONNECTED = "CONNECTED";
    public static final String STATE_RECONNECTING = "RECONNECTING";
    public static final String STATE_DEGRADED = "DEGRADED";
    public static final String STATE_FAILED = "FAILED";
    /**
     * Label put in lastError by onSessionEnded when a pairing attempt's session ends before its
     * handshake is established, with a null or reconnectable reason.
     */
    public static final String ERROR_PAIRING_NOT_ACCEPTED = "PAIRING_NOT_ACCEPTED";

    private static final String IDENTITY_ALIAS = "arabam-phonelink-identity";
    private static final String TRUST_PREFS = "arabam.phonelink.trust";
    private static final String HINT_PREFS = "arabam.phonelink.lanhint";
    /**
     * Wait limit in milliseconds handed to aracAgi.baglan at the start of every connection
     * attempt, on the worker thread, before any LAN candidate is tried.
     */
    private static final long ARAC_AGI_BEKLEME_MS = 20000L;
    /**
     * Listening window in milliseconds handed to awaitBeacon in discoverByBeacon.
     */
    private static final long BEACON_WINDOW_MS = 6000L;
    /**
     * Alias written with the trust record when a session with the expected car is established.
     */
    private static final String CAR_ALIAS = "Ara\u00e7";

    /**
     * Process-wide singleton, created lazily under the class lock in get.
     */
    private static PhoneLinkClient instance;

    private final Context appContext;
    private final PhoneHubTrustStore trust;
    /**
     * The same signer goes into every LinkSession config, and its hardware-backed flag is reported
     * in diagnosticsJson.
     */
    private final KeystoreIdentitySigner signer = new KeystoreIdentitySigner(IDENTITY_ALIAS);
    /**
     * Maps a car fingerprint to the "host:port" of its last established LAN session. It is written
     * in onEstablished, read by connectOnce when there is no invitation hint, and removed by
     * forgetCar.
     */
    private final SharedPreferences hints;
    private final PhoneLinkWifi wifi;
    private final AracAgi aracAgi;
    private final String appVersion;

    /** Tanı defteri oturumlardan bağımsızdır: yeniden bağlanmalar arasında kalır. */
    private final LinkDiagnosticBuffer diag = new LinkDiagnosticBuffer();
    /**
     * Raised once in connectOnce before each new session and once in every closeSession. Callbacks
     * and posted tasks compare their captured value with it to drop work that belongs to an older
     * session, and record stamps it on every diagnostic event.
     */
    private final AtomicLong generation = new AtomicLong(0);
    /** Bağlantı işleri tek seri iş parçacığında yürür. */
    private final ScheduledExecutorService worker =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "arabam-phonelink");
                // Daemon thread, so the worker never keeps the process's JVM from exiting.
                t.setDaemon(true);
                return t;
            });

    /**
     * Holds one of the STATE_ strings. Only setState assigns it, which keeps stateSinceMs in step
     * with it.
     */
    private volatile String state = STATE_IDLE;
    private volatile long stateSinceMs = System.currentTimeMillis();
    /**
     * "NONE" until the first attempt. After that it is "WIFI_BOUND", "UNBOUND_LOCAL" or
     * "BLUETOOTH", depending on how the last attempt connected.
     */
    private volatile String networkMode = "NONE";
    private volatile String transport = "WIFI";

    /**
     * The field initializer runs before the constructor body, but ReconnectEnv only reaches wifi,
     * trust and the other fields when reconnect calls it, by which time they are set.
     */
    private final PhoneLinkReconnect reconnect = new PhoneLinkReconnect(new ReconnectEnv());

    // Başka iş parçacıklarından da okunur.
    private volatile LinkSession session;
    /**
     * The channel of the current session. It is cleared and closed together with session in
     * closeSession and onSessionEnded.
     */
    private volatile PhoneHubChannel channel;
    private volatile String carFp;
    private volatile String lastError;
    /**
     * The wish to stay connected. startPairing, otomatikBaglan and onResumeRound set it;
     * disconnect, forget and giving up clear it. connectOnce does nothing while it is false, so a
     * retry that is already queued becomes a no-op.
     */
    private volatile boolean wantConnected;
    /** Davetle eşleşme denemesi sürüyor; kurulmadan biten oturum {@link #ERROR_PAIRING_NOT_ACCEPTED} olarak raporlanır. */
    private volatile boolean pairingAttempt;
    /**
     * "host:port" of the LAN endpoint of the current session. It stays null for RFCOMM, so
     * onEstablished saves a LAN hint only for LAN connections.
     */
    private volatile String connectedHostPort;
    private final AtomicLong notificationSeq = new AtomicLong(0);

    /** Soket bağlamasının ölçümü: bağlama sonuçları ve bağlantı kurulduktan
     *  sonra soketin gerçek yerel/uzak uçları. */
    private volatile Network measuredNetwork;
    /**
     * The last TCP socket passed to a measuring binder, whether or not it was actually bound.
     * captureEndpoints reads it right after a LAN connect succeeds.
     */
    private volatile Socket lastBoundSocket;
    private volatile String tcpBindResult = "NOT_ATTEMPTED";
    private volatile String udpBindResult = "NOT_ATTEMPTED";
    private volatile String socketLocal;
    private volatile String socketRemote;
    private volatile Boolean socketOnBoundNetwork;

    /**
     * Only the application context is kept, so the long-lived singleton never holds on to an
     * Activity.
     */
    private PhoneLinkClient(Context context) {
        appContext = context.getApplicationContext();
        trust = new PhoneHubTrustStore(appContext, TRUST_PREFS);
        hints = appContext.getSharedPreferences(HINT_PREFS, Context.MODE_PRIVATE);
        wifi = new PhoneLinkWifi(appContext);
        // Callback from AracAgi that reruns otomatikBaglan for whatever carFp holds at callback
        // time, with source "car-ap". It does nothing while no car is selected.
        aracAgi = new AracAgi(appContext, () -> {
            String f = carFp;
            if (f != null) otomatikBaglan(f, "car-ap");
        });
        // If the package lookup throws, the version stays "?" and appVersion becomes "arabam-?".
        String v = "?";
        try {
            v = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (Exception ignored) {}
        appVersion = "arabam-" + v;
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance. The context is used
     * only by the first call.
     */
    public static synchronized PhoneLinkClient get(Context context) {
        if (instance == null) instance = new PhoneLinkClient(context);
        return instance;
    }

    // ---------------------------------------------------------------------
    //  Komutlar
    // ---------------------------------------------------------------------

    /** Davetle eşleşmeyi başlatır; davet iş bitince bellekten silinir. */
    public void startPairing(PairingInvitation invitation) {
        // Everything runs on the worker. Pending retries are reset and any current session is
        // closed first. Closing raises the generation, so end callbacks from the old session are
        // ignored and cannot start a reconnect against the new car.
        worker.execute(() -> {
            try {
                reconnect.reset();
                closeSession(LinkErrorCode.SOCKET_CLOSED);
                // carFp must be set before connectOnce, which reads it and returns at once if it
                // is null.
                carFp = invitation.serverFingerprint();
                // Davetteki araç AP bilgisi saklanır.
                AracAgi.kaydet(appContext, carFp, invitation.apSsid(), invitation.apPass());
                wantConnected = true;
                // Marks the attempt as pairing, so onSessionEnded reports an unestablished end as
                // ERROR_PAIRING_NOT_ACCEPTED and not as a plain socket error.
                pairingAttempt = true;
                lastError = null;
                // Runs synchronously, so the invitation is wiped only after connectOnce returns,
                // whether it connected, failed or threw.
                connectOnce(invitation);
            } finally {
                // Davet alanlarını bellekten sil.
                invitation.wipe();
            }
        });
    }

    /** Aracın güvenini, AP ve LAN ipuçlarını siler; bağlı araçsa bağlantıyı kapatır. */
    public boolean forgetCar(String fingerprint) {
        // The trust record and the stored AP, presence and LAN data are removed on the caller's
        // thread right away; the session teardown waits for the worker. The return value is
        // trust.forget's result, and the diagnostic text depends on it.
        boolean removed = trust.forget(fingerprint);
        AracVarligi.unut(appContext, fingerprint);
        AracAgi.unut(appContext, fingerprint);
        // The car access point is released only when the forgotten car is the one currently
        // selected.
        if (fingerprint != null && fingerprint.equals(carFp)) {
            aracAgi.birak();
        }
        hints.edit().remove(fingerprint).apply();
        if (fingerprint != null && fingerprint.equals(carFp)) {
            // Cleared on the caller thread as well, so that a connectOnce or reconnect check
            // running before the queued teardown already sees it false.
            wantConnected = false;
        }
        worker.execute(() -> {
            // carFp is checked again on the worker because another queued command may have
            // switched cars by the time this task runs.
            if (fingerprint != null && fingerprint.equals(carFp)) {
                wantConnected = false;
                reconnect.reset();
                closeSession(LinkErrorCode.SOCKET_CLOSED);
                carFp = null;
                setState(STATE_IDLE);
            }
        });
        record("forget-car", null, LinkDiagnosticEvent.Severity.INFO, removed ? "guven silindi" : "kayit yok");
        return removed;
    }

    /**
     * Clears the wish to connect at once, then tears down on the worker. Because closeSession
     * raises the generation, the session's CLOSED callback is ignored and no reconnect follows a
     * user disconnect.
     */
    public void disconnectByUser() {
        wantConnected = false;
        worker.execute(() -> {
            wantConnected = false;
            reconnect.reset();
            closeSession(LinkErrorCode.SOCKET_CLOSED);
            aracAgi.birak();
            setState(STATE_IDLE);
            syncForeground();
        });
        record("user-disconnect", null, LinkDiagnosticEvent.Severity.INFO, "kullanici baglantiyi kesti");
    }

    public boolean foregroundWanted() {
        // Reads only volatile fields, so it can be called from any thread without going through
        // the worker.
        return PhoneLinkPolicy.foregroundServiceWanted(state, wantConnected);
    }

    public void onAppForeground() {
        // Posted to the worker like every other call that changes reconnect's state.
        worker.execute(reconnect::onForeground);
    }

    /** Kayıtlı ya da politikanın seçtiği güvenilen araca otomatik bağlanır;
     *  politika reddederse nedeni kaydedilir. */
    public void otomatikBaglan(String kayitliFp, String kaynak) {
        // The policy picks the target from the saved fingerprint and the trusted cars with their
        // connect counts. otomatikKarar returns a non-null reason to skip; its inputs are whether
        // a saved car exists, whether a session is live, the target, whether an attempt is already
        // under way, the current time and the last Bluetooth attempt time. A skip is only logged,
        // prefixed with the caller's source.
        worker.execute(() -> {
            String hedef = PhoneLinkPolicy.otomatikHedef(kayitliFp, guvenilenler(), baglantiSayilari());
            String st = state;
            String neden = PhoneLinkPolicy.otomatikKarar(
                    kayitliFp != null, session != null,
                    hedef,
                    STATE_CONNECTING.equals(st) || STATE_RECONNECTING.equals(st),
                    System.currentTimeMillis(), PhoneLinkBluetooth.sonDenemeMs());
            if (neden != null) {
                record("auto-connect", null, LinkDiagnosticEvent.Severity.INFO, kaynak + ": " + neden);
                return;
            }
            // Unlike startPairing, no session is closed here; the policy has already been told
            // whether one exists.
            reconnect.reset();
            carFp = hedef;
            wantConnected = true;
            // An automatic connect is never a pairing attempt, so its failures keep their real
            // error names.
            pairingAttempt = false;
            lastError = null;
            record("auto-connect", null, LinkDiagnosticEvent.Severity.INFO, kaynak + ": baglaniliyor");
            syncForeground();
            connectOnce(null);
        });
    }

    /** Otomatik bağlanmanın hedefleyeceği araç. */
    public String otomatikKurulumHedefi() {
        // Same target choice as otomatikBaglan, but computed on the caller's thread without
        // posting to the worker.
        String fp = carFp;
        return PhoneLinkPolicy.otomatikHedef(fp, guvenilenler(), baglantiSayilari());
    }

    private List<String> guvenilenler() {
        List<String> out = new ArrayList<>();
        for (PhoneHubTrustStore.Record r : trust.list()) out.add(r.fingerprint);
        return out;
    }

    /** Bağlantı sayıları, {@link #guvenilenler} ile aynı sırada. */
    private List<Integer> baglantiSayilari() {
        // Paired by index with guvenilenler, so both lists come from trust.list() in the same
        // order.
        List<Integer> out = new ArrayList<>();
        for (PhoneHubTrustStore.Record r : trust.list()) out.add(r.connectCount);
        return out;
    }

    /** Tek bağlanma denemesi: araç AP'si, LAN adayları, beacon, son olarak RFCOMM. */
    private void connectOnce(PairingInvitation invitation) {
        // Runs on the worker. It returns without doing anything when no car is selected or the
        // connection is no longer wanted, for example when a reconnect timer fires after the user
        // disconnects.
        String fp = carFp;
        if (fp == null || !wantConnected) return;
        // The state is RECONNECTING when the reconnect logic already counts an attempt, and
        // CONNECTING otherwise.
        setState(reconnect.currentAttempt() > 0 ? STATE_RECONNECTING : STATE_CONNECTING);

        Network net = aracAgi.baglan(fp, ARAC_AGI_BEKLEME_MS);
        // The access point result is logged only for cars that have stored AP details; for other
        // cars a null result is silent.
        if (AracAgi.var(appContext, fp)) {
            record("car-ap", net != null ? null : LinkErrorCode.CLIENT_CONNECT_TIMEOUT,
                    net != null ? LinkDiagnosticEvent.Severity.INFO : LinkDiagnosticEvent.Severity.WARN,
                    net != null ? "arac agina katildi" : "arac agi yok");
        }
        // Falls back to any Wi-Fi network; net may still be null, in which case every socket is
        // left unbound.
        if (net == null) net = wifi.findWifiNetwork();
        // Built once per attempt and shared by the bound candidates and the beacon step.
        LanClientConnector.NetworkBinder wifiBinder = measuringBinder(net);
        networkMode = net != null ? "WIFI_BOUND" : "UNBOUND_LOCAL";
        measuredNetwork = net;
        // All measurements are reset so the diagnostics describe this attempt only, even when it
        // fails.
        tcpBindResult = "NOT_ATTEMPTED";
        udpBindResult = "NOT_ATTEMPTED";
        socketLocal = null;
        socketRemote = null;
        socketOnBoundNetwork = null;

        // 1) LAN adayları (ipucu, ağ geçidi); yalnız yerel adreslere izin verilir.
        String hint = invitation != null && invitation.hasLanHint()
                ? invitation.lanHost() + ":" + invitation.lanPort()
                : hints.getString(fp, null);
        PhoneHubChannel ch = null;
        String used = null;
        Network usedNet = net;
        // Candidates are built from the hint, the gateway of net and the default TCP port, then
        // tried in order until the first connect succeeds. Each failure is logged under "connect-"
        // plus the candidate's source.
        for (PhoneLinkPolicy.Candidate c : PhoneLinkPolicy.candidates(hint, wifi.gatewayOf(net),
                47652)) {
            // Politika izin verirse soket Wi-Fi ağına bağlanmadan açılır.
            boolean unbound = net != null && PhoneLinkPolicy.connectUnbound(
                    wifi.subnetContains(net, c.host), PhoneLinkWifi.localLanContains(c.host));
            LanClientConnector.NetworkBinder binder = unbound ? measuringBinder(null) : wifiBinder;
            try {
                ch = LanClientConnector.connect(c.host, c.port, 4_000,
                        LanAddressPolicy.LOCAL_ONLY, binder);
                used = c.host.getHostAddress() + ":" + c.port;
                // For an unbound candidate usedNet becomes null, which later yields UNBOUND_LOCAL
                // and skips the owned-address check in captureEndpoints.
                usedNet = unbound ? null : net;
                record("connect-" + c.source, null, LinkDiagnosticEvent.Severity.INFO, "tcp baglandi");
                break;
            } catch (IOException e) {
                record("connect-" + c.source, LinkErrorCode.CLIENT_CONNECT_FAILED,
                        LinkDiagnosticEvent.Severity.WARN, "tcp baglanamadi");
            }
        }

        // 2) Adaylar tutmadıysa aracın LAN beacon'u dinlenir.
        if (ch == null) {
            // The beacon step always uses the bound binder. When it succeeds usedNet keeps net, so
            // networkMode reports WIFI_BOUND whenever a Wi-Fi network was found.
            LanClientConnector.Found found = discoverByBeacon(wifiBinder, fp);
            if (found != null) {
                try {
                    ch = LanClientConnector.connect(found.host, found.port, 4_000,
                            LanAddressPolicy.LOCAL_ONLY, wifiBinder);
                    used = found.host.getHostAddress() + ":" + found.port;
                    record("connect-beacon", null, LinkDiagnosticEvent.Severity.INFO, "tcp baglandi");
                } catch (IOException e) {
                    record("connect-beacon", LinkErrorCode.CLIENT_CONNECT_FAILED,
                            LinkDiagnosticEvent.Severity.WARN, "tcp baglanamadi");
                }
            }
        }

        // 3) Son çare: Bluetooth RFCOMM.
        boolean bt = false;
        if (ch == null) {
            // Each RFCOMM stage reported by the callback becomes a "connect-" diagnostic event
            // with the stage name.
            ch = PhoneLinkBluetooth.baglan(appContext, fp,
                    (asama, ok) -> record("connect-" + asama,
                            ok ? null : LinkErrorCode.CLIENT_CONNECT_FAILED,
                            ok ? LinkDiagnosticEvent.Severity.INFO : LinkDiagnosticEvent.Severity.WARN,
                            ok ? "rfcomm baglandi" : "rfcomm yok"));
            bt = ch != null;
        }

        if (ch == null) {
            // All three transports failed. The state is not changed here; reconnect's callbacks
            // decide what comes next.
            onAttemptFailed(LinkErrorCode.CLIENT_CONNECT_FAILED.name(),
                    LinkErrorCode.CLIENT_CONNECT_FAILED);
            return;
        }
        // For example, a gateway candidate opened unbound gives UNBOUND_LOCAL, a beacon hit on
        // Wi-Fi gives WIFI_BOUND, and RFCOMM gives BLUETOOTH.
        networkMode = bt ? "BLUETOOTH"
                : usedNet != null ? "WIFI_BOUND" : "UNBOUND_LOCAL";
        transport = bt ? "BLUETOOTH" : "WIFI";
        measuredNetwork = bt ? null : usedNet;
        // Endpoints are read only for LAN channels, from the socket that lastBoundSocket holds
        // after the successful connect.
        if (!bt) captureEndpoints(usedNet);

        // The new generation is taken before the session exists, so any late callback from an
        // earlier session no longer matches.
        long gen = generation.incrementAndGet();
        LinkSession.Config cfg = new LinkSession.Config();
        cfg.serverSide = false;
        cfg.signer = signer;
        cfg.capabilities = Collections.emptyList();
        cfg.appVersion = appVersion;
        cfg.deviceName = deviceName();
        cfg.phoneLinkV2 = true;
        cfg.trustedPeerFingerprint = fp;
        // Null on every retry and automatic connect; only startPairing passes an invitation.
        cfg.invitation = invitation;
        cfg.diagnostics = diag;
        cfg.side = LinkDiagnosticEvent.Side.PHONE;
        cfg.listener = this;

        LinkSession s = new LinkSession(cfg, gen);
        // session, channel and connectedHostPort are published before start. onEstablished may run
        // during start and returns early when session is null.
        session = s;
        channel = ch;
        connectedHostPort = used;
        boolean started = false;
        try {
            // An IOException from start counts the same as start returning false.
            started = s.start(ch.input(), ch.output());
        } catch (IOException ignored) {}
        if (!started) {
            // closeSession raises the generation again, so callbacks from the failed session are
            // ignored. The failure is then reported only once, by the onAttemptFailed call below.
            closeSession(LinkErrorCode.SOCKET_CLOSED);
            onAttemptFailed(LinkErrorCode.CLIENT_CONNECT_FAILED.name(),
                    LinkErrorCode.CLIENT_CONNECT_FAILED);
        }
    }

    // ---------------------------------------------------------------------
    //  Bağlama ölçümü ve keşif
    // ---------------------------------------------------------------------

    /** Bağlama sonucunu tanı için kaydeden sarmalayıcı; {@code net == null} ise
     *  soket bir ağa bağlanmaz. */
    private LanClientConnector.NetworkBinder measuringBinder(Network net) {
        // The wrapper records every bind outcome in tcpBindResult or udpBindResult and rethrows
        // bind errors, so the connector still sees the failure.
        LanClientConnector.NetworkBinder real = PhoneLinkWifi.binderFor(net);
        return new LanClientConnector.NetworkBinder() {
            @Override
            public void bind(Socket socket) throws IOException {
                lastBoundSocket = socket;
                if (real == null) {
                    tcpBindResult = "NOT_BOUND";
                    return;
                }
                try {
                    real.bind(socket);
                    tcpBindResult = "OK";
                } catch (IOException | RuntimeException e) {
                    // For example, a bind that throws IOException leaves "FAILED:IOException".
                    tcpBindResult = "FAILED:" + e.getClass().getSimpleName();
                    throw e;
                }
            }

            @Override
            public void bind(DatagramSocket socket) throws IOException {
                if (real == null) {
                    udpBindResult = "NOT_BOUND";
                    return;
                }
                try {
                    real.bind(socket);
                    udpBindResult = "OK";
                } catch (IOException | RuntimeException e) {
                    udpBindResult = "FAILED:" + e.getClass().getSimpleName();
                    throw e;
                }
            }
        };
    }

    /** Bağlı soketin yerel/uzak uçlarını ve yerel adresin bağlı ağa ait olup
     *  olmadığını kaydeder. */
    private void captureEndpoints(Network net) {
        // If there is no connected socket it returns early, leaving the nulls set by connectOnce.
        // socketOnBoundNetwork stays null when there is no bound network, and it serializes as
        // JSON null.
        Socket s = lastBoundSocket;
        if (s == null || !s.isConnected()) return;
        socketLocal = s.getLocalAddress() == null ? null
                : s.getLocalAddress().getHostAddress() + ":" + s.getLocalPort();
        socketRemote = s.getInetAddress() == null ? null
                : s.getInetAddress().getHostAddress() + ":" + s.getPort();
        socketOnBoundNetwork = net != null
                ? wifi.ownsAddress(net, s.getLocalAddress()) : null;
    }

    /** Multicast kilidiyle beacon bekler; yalnız aracın parmak izi ipucuyla
     *  eşleşen yanıt kabul edilir. */
    private LanClientConnector.Found discoverByBeacon(
            LanClientConnector.NetworkBinder binder, String fp) {
        // The hint is derived from the fingerprint. A reply is accepted only if its idHint equals
        // that hint, even though awaitBeacon is already given it. The finally block closes the
        // socket and releases the lock on every path, including a failed socket open.
        WifiManager.MulticastLock lock = wifi.acquireMulticastLock();
        DatagramSocket socket = null;
        try {
            socket = LanClientConnector.openBeaconSocket(
                    LanBeacon.UDP_PORT, binder);
            String hint = LanBeacon.hintOf(fp);
            LanClientConnector.Found f = LanClientConnector.awaitBeacon(socket,
                    BEACON_WINDOW_MS, LanAddressPolicy.LOCAL_ONLY, hint);
            // False both when no beacon arrived and when it came from another device; both are
            // logged as a timeout warning.
            boolean match = f != null && hint.equals(f.idHint);
            record("beacon", match ? null : LinkErrorCode.CLIENT_CONNECT_TIMEOUT,
                    match ? LinkDiagnosticEvent.Severity.INFO : LinkDiagnosticEvent.Severity.WARN,
                    match ? "arac bulundu" : "arac beacon'i yok");
            return match ? f : null;
        } catch (IOException e) {
            record("beacon", LinkErrorCode.CLIENT_CONNECT_FAILED,
                    LinkDiagnosticEvent.Severity.WARN, "beacon soketi acilamadi");
            return null;
        } finally {
            if (socket != null) socket.close();
            if (lock != null) lock.release();
        }
    }

    // ---------------------------------------------------------------------
    //  Oturum geri çağrıları ve yeniden bağlanma
    // ---------------------------------------------------------------------

    /** Hata kaydedilir ve yeniden bağlanma mantığına bildirilir. */
    private void onAttemptFailed(String errorLabel, LinkErrorCode reason) {
        // lastError is set before reconnect is told, so an onGaveUp label that reconnect passes
        // back can replace it, and a null label leaves this one in place.
        lastError = errorLabel;
        reconnect.onFailure(reason);
    }

    private void onSessionEnded(long gen) {
        // A user disconnect, a forget or a new attempt has already raised the generation through
        // closeSession, so the end of that session reaches this line only as a stale call and
        // starts no reconnect.
        if (gen != generation.get()) return; // daha yeni bir oturum açıldı
        // The proxy and file handlers are notified before the null-session check.
        ProxyIntegration.onClosed();
        PhoneLinkFiles.onSessionClosed(gen);
        LinkSession s = session;
        if (s == null) return;
        boolean wasEstablished = s.handshake().isEstablished();
        // The session's own error is preferred over its disconnect reason.
        LinkErrorCode reason = s.lastError() != null ? s.lastError() : s.disconnectReason();
        session = null;
        PhoneHubChannel ch = channel;
        channel = null;
        if (ch != null) ch.closeQuietly();

        String label = reason == null ? LinkErrorCode.SOCKET_CLOSED.name() : reason.name();
        // For example, during pairing a session that closes before it is established, with a
        // reconnectable reason, is labelled PAIRING_NOT_ACCEPTED. A non-reconnectable reason keeps
        // its own name, and reconnect still receives the original reason.
        if (!wasEstablished && pairingAttempt && (reason == null || reason.isReconnectable())) {
            label = ERROR_PAIRING_NOT_ACCEPTED;
        }
        // Cleared on every end, so later retry failures are not relabelled.
        pairingAttempt = false;
        onAttemptFailed(label, reason);
    }

    /** Oturumu verilen sebeple kapatır. */
    private void closeSession(LinkErrorCode reason) {
        // Raising the generation first makes every callback caused by this close stale. With no
        // session or channel, it only raises the generation.
        generation.incrementAndGet();
        LinkSession s = session;
        session = null;
        if (s != null) s.close(reason);
        PhoneHubChannel ch = channel;
        channel = null;
        if (ch != null) ch.closeQuietly();
    }

    // ---------------------------------------------------------------------
    //  LinkSession.Listener
    // ---------------------------------------------------------------------

    @Override
    public void onStateChanged(LinkSession.State state, long gen) {
        // Callbacks may come from outside the worker. The state mapping is applied directly, while
        // anything that tears a session down is posted to the worker. States not listed are
        // ignored.
        if (gen != generation.get()) return;
        switch (state) {
            case HANDSHAKING -> setState(STATE_HANDSHAKING);
            case CONNECTED -> setState(STATE_CONNECTED);
            case DEGRADED -> setState(STATE_DEGRADED);
            case AWAITING_USER_CONFIRM ->
                    // Telefon tarafı kullanıcı onayı beklemez; eşleşme reddedilir.
                    worker.execute(() -> {
                        // The generation is checked again because another command may have
                        // replaced the session between posting and running. The generation is
                        // not raised, so the session's CLOSED end reaches onSessionEnded and
                        // reports PAIRING_REJECTED.
                        LinkSession s = session;
                        if (gen == generation.get() && s != null) s.close(LinkErrorCode.PAIRING_REJECTED);
                    });
            case FAILED, CLOSED -> worker.execute(() -> onSessionEnded(gen));
            default -> {}
        }
    }

    /**
     * Acts only for the current generation and only when the peer's fingerprint equals carFp; any
     * other peer is neither trusted nor remembered. The reconnect reset is posted to the worker
     * with a generation check. The proxy sender looks up the session at send time. The file sender
     * also checks the generation and returns false, so a file send for an older session is not
     * written to a newer one.
     */
    @Override
    public void onEstablished(List<String> grantedCapabilities, long gen) {
        if (gen != generation.get()) return;
        LinkSession s = session;
        if (s == null) return;
        String fp = s.handshake().peerFingerprint();
        if (fp == null || !fp.equals(carFp)) return;
        // Yalnız beklenen araç güvenilenlere eklenir ve LAN ipucu saklanır.
        trust.trustPeer(fp, CAR_ALIAS, s.handshake().negotiatedProtocolVersion(),
                System.currentTimeMillis());
        String hp = connectedHostPort;
        // Saves the LAN hint only when the session came over TCP; an RFCOMM session has none.
        if (hp != null) hints.edit().putString(fp, hp).apply();
        worker.execute(() -> {
            if (gen == generation.get()) reconnect.onEstablished();
        });
        pairingAttempt = false;
        lastError = null;
        // Proxy mesajları o anki oturum üzerinden gönderilir.
        ProxyIntegration.onEstablished(appContext, gen, payload -> {
            LinkSession ss = session;
            if (ss != null) ss.sendApplicationMessage(payload);
        });
        // Dosya kanalı yalnız aynı nesildeki oturuma yazar; gönderilemezse false döner.
        PhoneLinkFiles.onEstablished(appContext, gen, payload -> {
            LinkSession ss = session;
            return ss != null && gen == generation.get() && ss.sendApplicationMessage(payload);
        });
    }

    @Override
    public void onError(LinkErrorCode code, String safeDetails, long gen) {
        // Only the error name is stored. Ending the session is left to onStateChanged with FAILED
        // or CLOSED.
        if (gen != generation.get()) return;
        if (code != null) lastError = code.name();
    }

    /**
     * Part of the listener contract. The phone never shows a pairing code, so the callback is
     * empty.
     */
    @Override
    public void onPairingCodeReady(String code, long expiresAtMs, long gen) {
        // Telefon tarafında kullanılmaz.
    }

    /**
     * Each handler returns true if it consumed the payload, so the order decides who claims it;
     * the proxy receives whatever the first two decline.
     */
    @Override
    public void onApplicationMessage(byte[] payload, long gen) {
        // Sırayla: dosya kanalı, araç AP bilgisi, proxy.
        if (PhoneLinkFiles.onAppMessage(payload, gen)) return;
        if (aracAgiMesaji(payload)) return;
        ProxyIntegration.onAppMessage(payload, gen);
    }

    /** {@code {"t":"link.ap","v":1,"ssid":…,"pass":…}} —
     *  boyut/şema denetimli; uymayan girdi yok sayılır. */
    private boolean aracAgiMesaji(byte[] payload) {
        // Payloads that are empty, longer than 512 bytes or not starting with '{' are refused
        // before parsing. For example, a payload with "t" "link.ap", "v" 1, "ssid" "X" and "pass"
        // "Y" is stored for the current carFp and returns true. A different "t", a "v" other than
        // 1 or malformed JSON returns false and moves on to the proxy. A missing ssid or pass is
        // stored as an empty string by optString.
        if (payload == null || payload.length > 512 || payload.length == 0
                || payload[0] != '{') return false;
        try {
            JSONObject o = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            if (!"link.ap".equals(o.optString("t")) || o.optInt("v") != 1) return false;
            AracAgi.kaydet(appContext, carFp, o.optString("ssid"), o.optString("pass"));
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------------
    //  Bildirim aktarımı
    // ---------------------------------------------------------------------

    public boolean canRelayNotification() {
        // True only while a session exists and the state is CONNECTED or DEGRADED.
        String st = state;
        return session != null && (STATE_CONNECTED.equals(st) || STATE_DEGRADED.equals(st));
    }

    public String nextNotificationMessageId() {
        // The counter starts at zero, so the first id ends in "-1". The sequence keeps ids unique
        // even when two ids share the same millisecond.
        return "n-" + System.currentTimeMillis() + "-" + notificationSeq.incrementAndGet();
    }

    /** JSON'u olduğu gibi gönderir; oturum yoksa ya da değiştiyse mesaj düşer. */
    public void relayNotification(String json) {
        // The generation is captured on the caller's thread, so a message queued before a
        // reconnect is dropped and not sent on the new session. The send result is ignored.
        long gen = generation.get();
        worker.execute(() -> {
            LinkSession s = session;
            if (s != null && gen == generation.get()) {
                s.sendApplicationMessage(json.getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    // ---------------------------------------------------------------------
    //  JSON görünümleri
    // ---------------------------------------------------------------------

    public JSONObject statusJson() throws JSONException {
        // protocolVersion is -1 without a session. retryOnReturn uses the same isTrusted(fp, 2)
        // check as ReconnectEnv and is false while no car is selected.
        JSONObject o = new JSONObject();
        String st = state;
        o.put("state", st);
        o.put("stateSinceMs", stateSinceMs);
        o.put("connected", STATE_CONNECTED.equals(st) || STATE_DEGRADED.equals(st));
        String fp = carFp;
        o.put("carId", fp == null ? JSONObject.NULL : fp);
        LinkSession s = session;
        o.put("protocolVersion", s == null ? -1 : s.handshake().negotiatedProtocolVersion());
        o.put("transport", transport);
        o.put("networkMode", PhoneLinkPolicy.reportedNetworkMode(channel != null, networkMode));
        o.put("wifiInternetValidated", liveWifiValidated());
        o.put("reconnectAttempt", reconnect.currentAttempt());
        o.put("maxReconnectAttempts", PhoneLinkPolicy.maxReconnectAttempts());
        o.put("waitingForNetwork", reconnect.isWaitingForNetwork());
        o.put("retryOnReturn", fp != null && reconnect.retryOnReturn() && trust.isTrusted(fp, 2));
        String err = lastError;
        o.put("lastError", err == null ? JSONObject.NULL : err);
        return o;
    }

    /** Wi-Fi ağı şu an doğrulanmış mı (canlı ölçüm). */
    private boolean liveWifiValidated() {
        // Looks up the Wi-Fi network fresh on each call instead of using measuredNetwork from the
        // last attempt.
        Network net = wifi.findWifiNetwork();
        return net != null && wifi.isValidated(net);
    }

    /** Güvenilen araçların listesi. */
    public JSONArray trustedCarsJson() throws JSONException {
        // connectedNow is true for at most one record: the one whose fingerprint equals carFp
        // while the state is CONNECTED or DEGRADED.
        JSONArray out = new JSONArray();
        String connected = STATE_CONNECTED.equals(state) || STATE_DEGRADED.equals(state) ? carFp : null;
        for (PhoneHubTrustStore.Record r : trust.list()) {
            JSONObject o = new JSONObject();
            o.put("carId", r.fingerprint);
            o.put("alias", r.alias == null ? JSONObject.NULL : r.alias);
            o.put("origin", r.origin);
            o.put("connectCount", r.connectCount);
            o.put("connectedNow", r.fingerprint.equals(connected));
            out.put(o);
        }
        return out;
    }

    /**
     * Extends statusJson. The network block comes from the last attempt's measurements, while the
     * validation and default-network fields are live. appNetworkBlocked falls back to the active
     * network when no Wi-Fi network exists. Only the 40 most recent diagnostic events are
     * included.
     */
    public JSONObject diagnosticsJson() throws JSONException {
        JSONObject o = statusJson();
        Network net = wifi.findWifiNetwork();
        o.put("wifiNetworkAvailable", net != null);
        o.put("identityHardwareBacked", signer.isHardwareBacked());
        // Ağ ve soket bağlama ölçümleri.
        JSONObject n = new JSONObject();
        Network used = measuredNetwork;
        n.put("networkMode", PhoneLinkPolicy.reportedNetworkMode(channel != null, networkMode));
        n.put("boundNetwork", used == null ? JSONObject.NULL : used.toString());
        String iface = wifi.interfaceName(used);
        n.put("boundInterface", iface == null ? JSONObject.NULL : iface);
        n.put("tcpBindResult", tcpBindResult);
        n.put("udpBindResult", udpBindResult);
        String local = socketLocal;
        String remote = socketRemote;
        Boolean onNet = socketOnBoundNetwork;
        n.put("socketLocal", local == null ? JSONObject.NULL : local);
        n.put("socketRemote", remote == null ? JSONObject.NULL : remote);
        n.put("socketLocalOnBoundNetwork", onNet == null ? JSONObject.NULL : onNet);
        n.put("wifiInternetValidated", liveWifiValidated());
        n.put("defaultNetworkTransport", wifi.defaultTransport());
        n.put("defaultNetworkValidated", wifi.defaultValidated());
        n.put("processBoundToNetwork", wifi.processBound());
        n.put("phoneLinkNetworkUsable", wifi.usableForPhoneLink());
        n.put("appNetworkBlocked", net != null ? wifi.isBlocked(net) : wifi.activeNetworkBlocked());
        o.put("network", n);
        LinkSession s = session;
        if (s == null) {
            o.put("session", JSONObject.NULL);
        } else {
            LinkSessionSnapshot snap = s.snapshot();
            JSONObject j = new JSONObject();
            j.put("state", snap.state);
            j.put("handshakeStage", snap.handshakeStage);
            j.put("protocolVersion", snap.protocolVersion);
            j.put("invitationBound", s.handshake().invitationBound());
            j.put("encryptionActive", snap.encryptionActive);
            j.put("heartbeatsSent", snap.heartbeatsSent);
            j.put("heartbeatsReceived", snap.heartbeatsReceived);
            j.put("lastInboundAgeMs", snap.lastInboundAgeMs);
            j.put("framesSent", snap.framesSent);
            j.put("framesReceived", snap.framesReceived);
            j.put("decryptFailures", snap.decryptFailures);
            j.put("replayRejections", snap.replayRejections);
            o.put("session", j);
        }
        JSONArray events = new JSONArray();
        for (LinkDiagnosticEvent e : diag.recent(40)) {
            JSONObject je = new JSONObject();
            je.put("t", e.timestampMs());
            je.put("stage", e.stage());
            je.put("code", e.code() == null ? JSONObject.NULL : e.code().name());
            je.put("severity", e.severity().name());
            je.put("details", e.safeDetails());
            events.put(je);
        }
        o.put("events", events);
        ProxyMetrics pm = ProxyIntegration.METRICS;
        JSONObject px = new JSONObject();
        px.put("totalConnections", pm.totalConnections());
        px.put("activeConnections", pm.activeConnections());
        px.put("rejectedAuth", pm.rejectedAuth());
        px.put("authChallenged", pm.challenged());
        px.put("bytesUp", pm.bytesUp());
        px.put("bytesDown", pm.bytesDown());
        o.put("proxy", px);
        return o;
    }

    /**
     * On API 25 and later it reads the global device name, treating any runtime failure as "no
     * name". Otherwise, and when the name is null or blank, Build.MODEL is used.
     */
    private String deviceName() {
        String name = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            try {
                name = Settings.Global.getString(appContext.getContentResolver(),
                        Settings.Global.DEVICE_NAME);
            } catch (RuntimeException ignored) {
                // SecurityException alt sınıfıdır.
            }
        }
        return name == null || name.trim().isEmpty() ? Build.MODEL : name;
    }

    private void setState(String next) {
        // Repeating the same state is a no-op, so stateSinceMs keeps the time the state was first
        // entered and the foreground service is not resynced.
        if (next.equals(state)) return;
        state = next;
        stateSinceMs = System.currentTimeMillis();
        syncForeground();
    }

    // ---------------------------------------------------------------------
    //  Ön plan servisi
    // ---------------------------------------------------------------------

    private void syncForeground() {
        // The service wish and notification text are derived from the current state and
        // reconnect's waiting flag. A failed start or stop is only logged.
        boolean wanted = PhoneLinkPolicy.foregroundServiceWanted(state, wantConnected);
        String text = PhoneLinkPolicy.foregroundNotificationText(state, reconnect.isWaitingForNetwork());
        boolean ok = PhoneLinkService.sync(appContext, wanted, text);
        if (!ok) {
            record("foreground-service", null, LinkDiagnosticEvent.Severity.WARN,
                    "on plan servisi baslatilamadi");
        }
    }

    private void record(String stage, LinkErrorCode code, LinkDiagnosticEvent.Severity sev, String details) {
        // All client events are filed on the PHONE side under the SOCKET category with the current
        // generation, so events from one attempt can be grouped together.
        diag.record(LinkSession.SYSTEM_CLOCK.nowMs(), LinkDiagnosticEvent.Side.PHONE,
                LinkDiagnosticEvent.Category.SOCKET, stage, code, sev, generation.get(), details);
    }

    /**
     * {@link PhoneLinkReconnect} için istemci ortamı; zamanlanan işler worker
     * iş parçacığında çalışır.
     */
    private final class ReconnectEnv implements PhoneLinkReconnect.Env {

        /**
         * The getters read the client's volatile fields directly, so reconnect always sees current
         * values without copies.
         */
        @Override
        public boolean wantConnected() { return wantConnected; }

        @Override
        public String carFingerprint() { return carFp; }

        @Override
        public boolean isTrusted(String fp) { return trust.isTrusted(fp, 2); }

        @Override
        public boolean networkUsable() { return wifi.usableForPhoneLink(); }

        @Override
        public boolean sessionActive() { return session != null; }

        /**
         * Tasks run on the same worker as connectOnce. Cancelling passes false, so a task that is
         * already running is not interrupted.
         */
        @Override
        public PhoneLinkReconnect.Cancellable schedule(Runnable task, long delayMs) {
            ScheduledFuture<?> f = worker.schedule(task, delayMs, TimeUnit.MILLISECONDS);
            return () -> f.cancel(false);
        }

        /**
         * When on, network changes post reconnect.onNetworkChanged to the worker; when off, null
         * is passed.
         */
        @Override
        public void watchNetwork(boolean on) {
            wifi.watchNetworkChanges(on
                    ? () -> worker.execute(reconnect::onNetworkChanged)
                    : null);
        }

        /**
         * Retries never carry an invitation, so they depend on the stored hint, the gateway, the
         * beacon or Bluetooth.
         */
        @Override
        public void attempt() { connectOnce(null); }

        @Override
        public void onRetrying(int attempt, int max) {
            // setState syncs only on a real change. The explicit sync also refreshes the
            // notification text when the state was already RECONNECTING.
            setState(STATE_RECONNECTING);
            syncForeground();
        }

        @Override
        public void onWaitingForNetwork() {
            setState(STATE_RECONNECTING);
            syncForeground();
        }

        @Override
        public void onGaveUp(String errorLabel) {
            wantConnected = false;
            if (errorLabel != null) lastError = errorLabel;
            setState(STATE_FAILED);
        }

        @Override
        public void onResumeRound(int round, int max) {
            wantConnected = true;
            pairingAttempt = false;
            lastError = null;
        }

        /**
         * Every event from the reconnect logic is logged at INFO severity, through the same path
         * as the client's own events.
         */
        @Override
        public void record(String stage, LinkErrorCode code, String details) {
            PhoneLinkClient.this.record(stage, code, LinkDiagnosticEvent.Severity.INFO, details);
        }
    }
}
