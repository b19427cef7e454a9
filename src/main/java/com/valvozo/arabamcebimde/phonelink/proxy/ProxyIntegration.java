/*
 * A static, process-wide bridge between the PhoneLink session and the proxy core. onEstablished,
 * onAppMessage and onClosed drive a lazily created ProxySessionBinder. Its authorize callback
 * starts the server on a Wi-Fi IPv4 address and sends proxy.ready, with host and port, through the
 * current Sender; its revoke callback stops the server. onWifiChanged restarts and re-announces
 * the server only while the binder reports authorization. resolveWifiIpv4 tries the network from
 * AracAgi.etkin() before all others.
 */
package com.valvozo.arabamcebimde.phonelink.proxy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import com.valvozo.arabamcebimde.phonelink.AracAgi;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * PhoneLink oturumu ↔ geçiş çekirdeği köprüsü: yetki gelince sunucuyu
 * Wi-Fi IPv4 adresinde başlatır ve adresi/portu {@link Sender} üzerinden
 * {@code proxy.ready} mesajıyla duyurur.
 */
public final class ProxyIntegration {
    private static final String TAG = "CarosProxy";

    /**
     * Created once per class load and shared by the single server and binder below.
     */
    public static final ProxyAuthority AUTHORITY = new ProxyAuthority();
    public static final ProxyMetrics METRICS = new ProxyMetrics();

    private static CarosProxyServer server;
    private static ProxySessionBinder binder;
    /**
     * Kept across sessions; a null ctx in onEstablished leaves the previous value in place.
     */
    private static Context appContext;
    /** Duyuru mesajlarını karşı uca gönderen yol. */
    private static Sender sender;

    public interface Sender {
        /** Mesaj gövdesini gönderir. */
        void send(byte[] payload);
    }

    private ProxyIntegration() {
    }

    /** Oturum kuruldu: sunucu ve bağlayıcı gerekirse oluşturulur. */
    public static synchronized void onEstablished(Context ctx, long generation,
                                                  Sender newSender) {
        // Stores the application context, not the caller's, because the field is static and
        // long-lived.
        appContext = ctx != null ? ctx.getApplicationContext() : appContext;
        // Replaced on every session, even with null.
        sender = newSender;
        // The server and binder are created once and then reused across sessions.
        if (server == null) {
            server = new CarosProxyServer(AUTHORITY, METRICS);
        }
        if (binder == null) {
            binder = new ProxySessionBinder(AUTHORITY,
                    new ProxySessionBinder.Actions() {
                        @Override
                        public void onProxyAuthorized(long gen) {
                            startAndAnnounce();
                        }

                        @Override
                        public void onProxyRevoked(long gen) {
                            stopServer();
                        }
                    });
        }
        binder.onSessionEstablished(generation);
    }

    /** Uygulama mesajı. */
    public static synchronized void onAppMessage(byte[] payload, long generation) {
        if (binder != null) {
            binder.onApplicationMessage(payload, generation);
        }
    }

    /** Oturum koptu. */
    public static synchronized void onClosed() {
        if (binder != null) {
            binder.onSessionClosed();
        }
        // Stops the server even if the binder already did; stop also works on a stopped server.
        stopServer();
        // Cleared so a later announcement cannot go out on a closed link.
        sender = null;
    }

    /**
     * Wi-Fi değişince çağrılır: yetki varsa sunucuyu yeni adreste yeniden
     * başlatır ve adresi yeniden duyurur.
     */
    public static synchronized void onWifiChanged() {
        // Re-announcement is needed because each start binds port 0 and may get a new port.
        if (binder != null && binder.isAuthorized()) {
            startAndAnnounce();
        }
    }

    private static void startAndAnnounce() {
        InetAddress lan = resolveWifiIpv4(appContext);
        if (lan == null) {
            Log.w(TAG, "Wi-Fi arayüzü yok — proxy başlatılamadı");
            return;
        }
        try {
            // start closes the previous listener, so the peer must use the port in the fresh
            // proxy.ready.
            int port = server.start(lan, 0);
            Sender s = sender;
            if (s != null) {
                s.send(ProxyMessages.ready(lan.getHostAddress(), port));
            }
            Log.i(TAG, "proxy hazır (port duyuruldu)");
        } catch (Exception e) {
            // A failure in send also lands here, after the server has already started; it is
            // stopped, so nothing listens unannounced.
            Log.w(TAG, "proxy başlatılamadı", e);
            stopServer();
        }
    }

    private static void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Wi-Fi ağlarındaki ilk loopback olmayan IPv4 adresi;
     * {@link AracAgi#etkin()} bir ağ döndürüyorsa önce o denenir.
     */
    static InetAddress resolveWifiIpv4(Context ctx) {
        if (ctx == null) {
            return null;
        }
        ConnectivityManager c =
                (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (c == null) {
            return null;
        }
        // Araç ağı varsa önce o denenir.
        Network etkin = AracAgi.etkin();
        // Candidate order: the etkin network first, then every other network.
        List<Network> sira = new ArrayList<>();
        if (etkin != null) {
            sira.add(etkin);
        }
        for (Network n : c.getAllNetworks()) {
            // When etkin is null, n.equals(null) is false, so every network is added.
            if (!n.equals(etkin)) {
                sira.add(n);
            }
        }
        for (Network n : sira) {
            NetworkCapabilities caps = c.getNetworkCapabilities(n);
            // Non-Wi-Fi networks are skipped, including etkin if it is not Wi-Fi.
            if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                continue;
            }
            LinkProperties lp = c.getLinkProperties(n);
            if (lp == null) {
                continue;
            }
            for (LinkAddress la : lp.getLinkAddresses()) {
                // The first non-loopback IPv4 address on the first Wi-Fi network wins.
                if (la.getAddress() instanceof Inet4Address
                        && !la.getAddress().isLoopbackAddress()) {
                    return la.getAddress();
                }
            }
        }
        return null;
    }
}
