/*
 * An Android foreground service that hosts a CarosProxyServer driven by a ProxySessionBinder.
 * PhoneLink session events feed the binder. When the binder authorizes, the service starts the
 * server on the Wi-Fi IPv4 address; when it revokes, the service stops the server. A Wi-Fi network
 * callback rebinds the server in onAvailable and stops it in onLost. AUTHORITY and METRICS are
 * static and outlive server instances. onDestroy unregisters the callback, closes the session,
 * stops the server, then revokes the credential and resets the counters.
 */
package com.valvozo.arabamcebimde.phonelink.proxy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.net.Inet4Address;
import java.net.InetAddress;

/**
 * Ön plan servisi: yetki verildiğinde geçiş sunucusunu Wi-Fi IPv4
 * adresinde başlatır; Wi-Fi gelince yeniden bağlar, kaybolunca durdurur.
 * Paylaşım sürerken kalıcı bir bildirim gösterilir.
 */
public final class PhoneLinkProxyService extends Service {
    private static final String TAG = "CarosProxy";
    private static final String CHANNEL_ID = "caros_proxy";
    private static final int NOTIF_ID = 27760;

    /** Süreç içi paylaşılan durum. */
    public static final ProxyAuthority AUTHORITY = new ProxyAuthority();
    /**
     * METRICS, like AUTHORITY, is static, so every server this service creates reports to the same
     * counters.
     */
    public static final ProxyMetrics METRICS = new ProxyMetrics();

    private CarosProxyServer server;
    private ProxySessionBinder binder;
    private ConnectivityManager cm;
    private ConnectivityManager.NetworkCallback netCb;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind to this service.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Foreground status is requested first, before any other work in the start command.
        startForeground(NOTIF_ID, buildNotification());
        // A fresh server and binder are built on every start command; all of them check the same
        // static AUTHORITY. The previous server's listener is closed first.
        safeStop();
        server = new CarosProxyServer(AUTHORITY, METRICS);
        // The generation passed to these callbacks is not used here; authorization always starts
        // the server and revocation always stops it.
        binder = new ProxySessionBinder(AUTHORITY, new ProxySessionBinder.Actions() {
            @Override
            public void onProxyAuthorized(long gen) {
                startOnWifi();
            }

            @Override
            public void onProxyRevoked(long gen) {
                safeStop();
            }
        });
        listenWifiChanges();
        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY;
    }

    /** PhoneLink oturumu kuruldu. */
    public void onPhoneLinkEstablished(long generation) {
        // Before the first onStartCommand the binder is null, and session events are dropped.
        if (binder != null) {
            binder.onSessionEstablished(generation);
        }
    }

    public void onPhoneLinkAppMessage(byte[] payload, long generation) {
        if (binder != null) {
            binder.onApplicationMessage(payload, generation);
        }
    }

    public void onPhoneLinkClosed() {
        if (binder != null) {
            binder.onSessionClosed();
        }
    }

    private void startOnWifi() {
        InetAddress wifi = pickWifiIpv4();
        // Without Wi-Fi nothing listens, but the authorization stays; a later onAvailable can then
        // bind the server.
        if (wifi == null) {
            Log.w(TAG, "Wi-Fi arayüzü yok — proxy başlatılmadı (erişim yok)");
            return;
        }
        try {
            // Port 0 lets the system choose a free port, and start closes any earlier listener.
            int port = server.start(wifi, 0);
            Log.i(TAG, "proxy dinliyor (port " + port + ")");
        } catch (Exception e) {
            // Only a fixed message is logged; the exception is not.
            Log.w(TAG, "proxy başlatılamadı");
        }
    }

    private void listenWifiChanges() {
        cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return;
        }
        // The previous start command's callback is unregistered, so only one stays registered.
        if (netCb != null) {
            try {
                cm.unregisterNetworkCallback(netCb);
            } catch (RuntimeException ignored) {
            }
        }
        // Only networks with the Wi-Fi transport trigger the callbacks below.
        NetworkRequest req = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
        netCb = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network n) {
                // Moves the listener to whichever Wi-Fi IPv4 address is current.
                rebind();
            }

            @Override
            public void onLost(Network n) {
                // Losing any Wi-Fi network stops the server.
                safeStop();
            }
        };
        try {
            // If registration throws, Wi-Fi changes are not tracked, and the server follows only
            // binder events.
            cm.registerNetworkCallback(req, netCb);
        } catch (RuntimeException ignored) {
        }
    }

    private void rebind() {
        InetAddress wifi = pickWifiIpv4();
        // server is null before onStartCommand and after onDestroy.
        if (wifi == null || server == null) {
            return;
        }
        try {
            server.rebind(wifi, 0);
        } catch (Exception e) {
            Log.w(TAG, "proxy yeni Wi-Fi adresine bağlanamadı", e);
        }
    }

    private void safeStop() {
        if (server != null) {
            server.stop();
        }
    }

    private InetAddress pickWifiIpv4() {
        ConnectivityManager c = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (c == null) {
            return null;
        }
        // Takes the first matching network in the order getAllNetworks returns them.
        for (Network n : c.getAllNetworks()) {
            NetworkCapabilities caps = c.getNetworkCapabilities(n);
            if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                continue;
            }
            LinkProperties lp = c.getLinkProperties(n);
            if (lp == null) {
                continue;
            }
            for (LinkAddress la : lp.getLinkAddresses()) {
                // IPv6 addresses are skipped; the first non-loopback IPv4 address wins.
                if (la.getAddress() instanceof Inet4Address && !la.getAddress().isLoopbackAddress()) {
                    return la.getAddress();
                }
            }
        }
        return null;
    }

    @Override
    public void onDestroy() {
        // Unregistered first, so no Wi-Fi callback can restart the server during teardown.
        if (netCb != null && cm != null) {
            try {
                cm.unregisterNetworkCallback(netCb);
            } catch (RuntimeException ignored) {
            }
        }
        if (binder != null) {
            binder.onSessionClosed();
            binder = null;
        }
        if (server != null) {
            server.stop();
            server = null;
        }
        // Servis kapanırken yetkiyi de kaldır.
        AUTHORITY.revoke();
        // The revoke above zeroes the credential and bumps the epoch; the counters are then
        // cleared for the next run.
        METRICS.reset();
        super.onDestroy();
    }

    private Notification buildNotification() {
        // Notification channels exist from API 26; the channel is created only if missing and has
        // low importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(new NotificationChannel(
                        CHANNEL_ID, "Araç internet paylaşımı", NotificationManager.IMPORTANCE_LOW));
            }
        }
        // NotificationCompat leaves the channel out before API 26. setOngoing keeps the
        // notification from being swiped away while sharing runs.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Araca internet paylaşılıyor")
                .setContentText("Yalnız eşleşmiş araç · yalnız okuma değil, veri telefondan gider")
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setOngoing(true)
                .build();
    }
}
