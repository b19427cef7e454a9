/*
 * Keeps each vehicle's access-point credentials in shared preferences, keyed by the vehicle
 * fingerprint, and uses them to request a local Wi-Fi network that needs no internet. baglan first
 * tries a request pinned to a learned BSSID, then falls back to SSID only, blocking on a latch
 * that the request's callback counts down. istekAc releases the previous request before opening
 * one, so only one request is open per instance. Callbacks, the shared timer and birak all change
 * cb, cbFp and agi under the instance lock. The last network obtained by any instance is also
 * exposed through the static etkin.
 */
package com.valvozo.arabamcebimde.phonelink;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.MacAddress;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;

import com.belranor.phonehub.protocol.PairingInvitation;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Aracin kendi Wi-Fi erisim noktasina {@link WifiNetworkSpecifier} ile baglanir.
 * Her arac icin SSID, parola, ogrenilen BSSID ve kullanici onayi saklanir.
 */
public final class AracAgi {

    /**
     * Holds four keys per vehicle: fp.ssid, fp.pass, fp.bssid and fp.onay, the last set once the
     * system has delivered the network.
     */
    private static final String PREFS = "arabam.phonelink.aracagi";

    /** Kayitli BSSID ile acilan istegin bekleme suresi. */
    private static final long ADRESLI_BEKLEME_MS = 8_000L;
    /** Ag henuz onaylanmamissa sistem onay diyalogu icin beklenecek en az sure. */
    private static final long ILK_ONAY_BEKLEME_MS = 90_000L;
    /** Ag bulunamayan bir istek bu surenin sonunda birakilir. */
    private static final long BEKLEYEN_OMUR_MS = 5 * 60_000L;

    /** Platformun gizlenmis BSSID degeri. */
    private static final String GIZLI_BSSID = "02:00:00:00:00:00";

    /**
     * One daemon timer thread, shared by all instances, runs only the five-minute cleanup tasks
     * scheduled by istekAc and does not block JVM exit.
     */
    private static final Timer ZAMANLAYICI = new Timer("arac-agi", true);

    /** Son baglanilan arac agi. */
    private static volatile Network etkin;

    /** Etkin arac agi; yoksa null. */
    public static Network etkin() { return etkin; }

    private final Context app;
    private final ConnectivityManager cm;
    /**
     * Runs from onAvailable when a network arrives while no baglan call is waiting, for example
     * when a request left open after a timed-out wait connects later.
     */
    private final Runnable ulasti;

    /**
     * Callback of the single open request, with cbFp naming the vehicle it was opened for; both
     * are null when no request is open.
     */
    private ConnectivityManager.NetworkCallback cb;
    private String cbFp;
    private volatile Network agi;
    /** baglan() agi beklerken true; o sirada onAvailable ulasti'yi cagirmaz. */
    private volatile boolean bekleyenVar;
    /**
     * Latch of the current request, so that a second baglan call for the same vehicle waits on
     * that request instead of opening another.
     */
    private CountDownLatch hazir;

    AracAgi(Context ctx, Runnable ulasti) {
        this.ulasti = ulasti;
        this.app = ctx.getApplicationContext();
        this.cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Aracin AP bilgilerini kaydeder; SSID degisirse ogrenilen BSSID ve onay silinir. */
    static void kaydet(Context ctx, String fp, String ssid, String pass) {
        // An SSID or passphrase that PairingInvitation rejects is dropped silently, and any
        // earlier record stays untouched.
        if (fp == null || !PairingInvitation.isApSsid(ssid)
                || !PairingInvitation.isApPass(pass)) return;
        SharedPreferences p = prefs(ctx);
        String eski = p.getString(fp + ".ssid", null);
        SharedPreferences.Editor e = p.edit()
                .putString(fp + ".ssid", ssid)
                .putString(fp + ".pass", pass);
        // A new SSID makes the learned BSSID and the approval flag stale; saving the same SSID
        // again with a new passphrase keeps both.
        if (!ssid.equals(eski)) e.remove(fp + ".bssid").remove(fp + ".onay");
        e.apply();
    }

    /** Android 10+ ve bu arac icin kayitli ag varsa true. */
    static boolean var(Context ctx, String fp) {
        // WifiNetworkSpecifier needs API 29, so older devices always report that no network
        // exists.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && fp != null
                && prefs(ctx).getString(fp + ".ssid", null) != null;
    }

    /** Bu aracin ag kaydini siler. */
    static void unut(Context ctx, String fp) {
        if (fp == null) return;
        prefs(ctx).edit().remove(fp + ".ssid").remove(fp + ".pass")
                .remove(fp + ".bssid").remove(fp + ".onay").apply();
    }

    /** Aktif arac ağını {@link Network} olarak dönder. */
    Network agi() { return agi; }

    /**
     * Arac agi icin istek acar ve en fazla {@code beklemeMs} kadar bekler (onaylanmamis
     * agda en az {@link #ILK_ONAY_BEKLEME_MS}). Blokladigi icin arka plan thread'inden
     * cagrilmali. Ag yoksa {@code null}.
     */
    Network baglan(String fp, long beklemeMs) {
        CountDownLatch bekleyen;
        long bekle;
        synchronized (this) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || cm == null
                    || !var(app, fp)) return null;
            if (cb != null && fp.equals(cbFp)) {
                // Ayni arac icin istek zaten acik: yenisini kurmadan onu bekle.
                if (agi != null) return agi;
                // Reuses the open request's latch and waits only the caller's time, without the
                // approval floor that the first caller already applied.
                bekleyen = hazir;
                bekle = beklemeMs;
            } else {
                // May fill fp.bssid from recent scan results, so the pinned attempt below can run
                // even on first use.
                taramadanAdres(fp);
                String kayitliBssid = prefs(app).getString(fp + ".bssid", null);
                if (kayitliBssid != null) {
                    // Once kayitli BSSID ile kisa sure dene.
                    CountDownLatch adresli = istekAc(fp, true);
                    if (adresli != null) {
                        // Keeps onAvailable from also running ulasti, because this call returns
                        // the network itself. This short wait runs while the instance lock is
                        // held.
                        bekleyenVar = true;
                        try { adresli.await(ADRESLI_BEKLEME_MS, TimeUnit.MILLISECONDS); }
                        catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                        bekleyenVar = false;
                        // A pinned request that timed out stays open only until istekAc below
                        // releases it.
                        if (agi != null) return agi;
                    }
                }
                // Sonra yalniz SSID ile.
                bekleyen = istekAc(fp, false);
                if (bekleyen == null) return null;
                // An unapproved network waits at least 90 s so the user can accept the system
                // dialog. With beklemeMs 15000 the wait is 90000 before approval and 15000 after
                // it.
                bekle = prefs(app).getBoolean(fp + ".onay", false)
                        ? beklemeMs : Math.max(beklemeMs, ILK_ONAY_BEKLEME_MS);
            }
            // Set inside the lock, while the wait below runs outside it, so callbacks and birak
            // can take the lock meanwhile.
            bekleyenVar = true;
        }
        try {
            // On timeout the request stays registered; the five-minute timer or a later birak
            // releases it, and a late connection then reaches ulasti.
            bekleyen.await(bekle, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // An interruption ends the wait early; the flag is restored and whatever network is
            // known is returned.
            Thread.currentThread().interrupt();
        }
        bekleyenVar = false;
        // Null when the wait timed out, the request became unavailable, or the network was lost
        // before this point.
        return agi;
    }

    /** BSSID henuz kayitli degilse son tarama sonuclarinda ayni SSID'li agin adresini arar. */
    private void taramadanAdres(String fp) {
        SharedPreferences p = prefs(app);
        // A BSSID already stored, whether it came from scans or from onCapabilitiesChanged, is
        // never overwritten here.
        if (p.getString(fp + ".bssid", null) != null) return;
        try {
            WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return;
            String beklenenSsid = p.getString(fp + ".ssid", "");
            // Takes the first scan result that has the stored SSID and a real address, skipping
            // the platform's hidden placeholder.
            for (ScanResult s : wm.getScanResults()) {
                if (!beklenenSsid.equals(s.SSID) || s.BSSID == null
                        || GIZLI_BSSID.equals(s.BSSID)) continue;
                p.edit().putString(fp + ".bssid", s.BSSID).apply();
                return;
            }
        } catch (RuntimeException ignored) {
            // Tarama sonuclari okunamazsa yalniz SSID ile devam edilir.
        }
    }

    /** Onceki istegi birakip yeni bir ag istegi acar; latch'i dondurur, basarisizsa null. */
    private CountDownLatch istekAc(String fp, boolean adresli) {
        // Releasing first keeps at most one callback registered per instance; this also happens
        // when the method later returns null.
        birak();   // onceki istek iptal
        SharedPreferences p = prefs(app);
        WifiNetworkSpecifier.Builder sp = new WifiNetworkSpecifier.Builder()
                .setSsid(p.getString(fp + ".ssid", ""))
                .setWpa2Passphrase(p.getString(fp + ".pass", ""));
        if (adresli) {
            try {
                sp.setBssid(MacAddress.fromString(
                        p.getString(fp + ".bssid", "")));
            } catch (IllegalArgumentException e) {
                return null;   // bozuk adres kaydi: baglantiyi deneme
            }
        }
        // Removing the internet capability lets a vehicle AP without internet access still satisfy
        // the request.
        NetworkRequest istek = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(sp.build()).build();
        // Counted down once, by onAvailable or onUnavailable, which releases any baglan call
        // waiting on it.
        final CountDownLatch latch = new CountDownLatch(1);
        // Android 12+ icin BSSID'nin okunabilmesi adina konum bilgisi istenir; bayrakli kurucu
        // API 31'den once yoktur, orada bayraksiz kurucu kullanilir.
        class IstekGeriCagrisi extends ConnectivityManager.NetworkCallback {
            IstekGeriCagrisi() { }
            IstekGeriCagrisi(int bayrak) { super(bayrak); }
            @Override public void onAvailable(Network network) {
                agi = network;
                etkin = network;
                // Marks the network as approved, so later baglan calls skip the 90 s floor.
                prefs(app).edit().putBoolean(fp + ".onay", true).apply();
                latch.countDown();
                if (!bekleyenVar && ulasti != null) ulasti.run();
            }
            @Override public void onCapabilitiesChanged(Network n, NetworkCapabilities caps) {
                // Baglanilan agin gercek BSSID'si sonraki adresli istek icin saklanir.
                if (!(caps.getTransportInfo() instanceof WifiInfo)) return;
                String bssid = ((WifiInfo) caps.getTransportInfo()).getBSSID();
                // The placeholder address is never stored, so the pinned attempt stays off until a
                // real BSSID is seen.
                if (bssid != null && !GIZLI_BSSID.equals(bssid)) {
                    prefs(app).edit().putString(fp + ".bssid", bssid).apply();
                }
            }
            @Override public void onUnavailable() {
                // Wakes the waiter early instead of letting it run until its timeout; counted down
                // before taking the lock, which a pinned wait in baglan holds.
                latch.countDown();
                synchronized (AracAgi.this) {
                    // Clears the request fields only while this callback is still current, so a
                    // late failure cannot erase a newer request.
                    if (cb == this) {
                        cb = null;
                        cbFp = null;
                    }
                }
            }
            @Override public void onLost(Network network) {
                // Losing any other network, including one from an earlier request, is ignored.
                if (!network.equals(agi)) return;
                synchronized (AracAgi.this) {
                    if (cb == this) {
                        // While still current, unregistering and clearing everything makes the
                        // next baglan open a fresh request.
                        birak();
                    } else {
                        agi = null;
                        etkin = null;
                    }
                }
            }
        }
        final ConnectivityManager.NetworkCallback callback =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? new IstekGeriCagrisi(
                                ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO)
                        : new IstekGeriCagrisi();
        // Set before requestNetwork, so the cb == this checks in the callbacks and the timer
        // already hold.
        cb = callback;
        cbFp = fp;
        hazir = latch;
        try {
            cm.requestNetwork(istek, callback);
        } catch (RuntimeException e) {
            cb = null;
            cbFp = null;
            return null;
        }
        // Ag bulunamayan istek sure sonunda birakilir.
        // Releases only this request, and only if it never delivered a network; a newer or
        // connected request is left alone. A request that sees no AP for five minutes is
        // unregistered and cb becomes null.
        ZAMANLAYICI.schedule(new TimerTask() {
            @Override public void run() {
                synchronized (AracAgi.this) {
                    if (cb == callback && agi == null) birak();
                }
            }
        }, BEKLEYEN_OMUR_MS);
        return latch;
    }

    /** Acik istegi iptal eder ve agi unutur. */
    synchronized void birak() {
        if (cb != null && cm != null) {
            // Unregister errors are ignored so that the fields below are always cleared.
            try { cm.unregisterNetworkCallback(cb); }
            catch (RuntimeException ignored) { }
        }
        cb = null;
        cbFp = null;
        agi = null;
        // Clears the static etkin too, even when another instance set it last.
        etkin = null;
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
