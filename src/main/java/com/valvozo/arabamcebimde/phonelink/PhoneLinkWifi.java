/*
 * Wraps ConnectivityManager and WifiManager queries used to reach the car over the local network.
 * It finds a Wi-Fi network, its gateway, addresses and subnet, and its blocked or validated state,
 * and checks raw interfaces for a LAN when no Wi-Fi network is reported. usableForPhoneLink
 * combines these into one yes/no answer. watchNetworkChanges keeps at most one registered
 * callback, which runs a supplied action when a Wi-Fi network appears or becomes unblocked, and
 * acquireMulticastLock lets multicast packets in. With no ConnectivityManager every query returns
 * null, false or "NONE".
 */
package com.valvozo.arabamcebimde.phonelink;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;

import com.belranor.pro.phonehub.link.LanClientConnector;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;

final class PhoneLinkWifi {

    private final ConnectivityManager cm;
    private final WifiManager wifi;
    /**
     * Only read and written inside the synchronized watchNetworkChanges.
     */
    private ConnectivityManager.NetworkCallback watcher;

    PhoneLinkWifi(Context context) {
        Context app = context.getApplicationContext();
        cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    Network findWifiNetwork() {
        if (cm == null) {
            return null;
        }
        // Returns the first network with Wi-Fi transport in getAllNetworks order, whether or not
        // it is validated or the default.
        for (Network n : cm.getAllNetworks()) {
            NetworkCapabilities c = cm.getNetworkCapabilities(n);
            if (c != null && c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return n;
            }
        }
        return null;
    }

    boolean isValidated(Network n) {
        if (cm == null || n == null) {
            return false;
        }
        NetworkCapabilities c = cm.getNetworkCapabilities(n);
        return c != null && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * Lets LanClientConnector route its TCP and UDP sockets over this network rather than the
     * default one; returns null for a null network.
     */
    static LanClientConnector.NetworkBinder binderFor(Network n) {
        if (n == null) {
            return null;
        }
        return new LanClientConnector.NetworkBinder() {
            @Override
            public void bind(Socket socket) throws IOException {
                n.bindSocket(socket);
            }

            @Override
            public void bind(DatagramSocket socket) throws IOException {
                n.bindSocket(socket);
            }
        };
    }

    InetAddress gatewayOf(Network n) {
        if (cm == null || n == null) {
            return null;
        }
        android.net.LinkProperties lp = cm.getLinkProperties(n);
        if (lp == null) {
            return null;
        }
        for (android.net.RouteInfo r : lp.getRoutes()) {
            InetAddress g = r.getGateway();
            if (r.isDefaultRoute() && g instanceof java.net.Inet4Address && !g.isAnyLocalAddress()) {
                return g;
            }
        }
        return null;
    }

    /**
     * Wi-Fi is tested before cellular, so a network with both transports reports "WIFI".
     */
    String defaultTransport() {
        if (cm == null) {
            return "NONE";
        }
        Network d = cm.getActiveNetwork();
        NetworkCapabilities c = d == null ? null : cm.getNetworkCapabilities(d);
        if (c == null) {
            return "NONE";
        }
        if (c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return "WIFI";
        }
        if (c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return "CELLULAR";
        }
        return "OTHER";
    }

    boolean defaultValidated() {
        if (cm == null) {
            return false;
        }
        return isValidated(cm.getActiveNetwork());
    }

    /**
     * True when the process is bound to one network, as with bindProcessToNetwork.
     */
    boolean processBound() {
        return cm != null && cm.getBoundNetworkForProcess() != null;
    }

    String interfaceName(Network n) {
        if (cm == null || n == null) {
            return null;
        }
        android.net.LinkProperties lp = cm.getLinkProperties(n);
        return lp != null ? lp.getInterfaceName() : null;
    }

    /**
     * Exact address match against the network's link addresses, such as a connected socket's local
     * address.
     */
    boolean ownsAddress(Network n, InetAddress local) {
        if (cm == null || n == null || local == null) {
            return false;
        }
        android.net.LinkProperties lp = cm.getLinkProperties(n);
        if (lp == null) {
            return false;
        }
        for (android.net.LinkAddress la : lp.getLinkAddresses()) {
            if (local.equals(la.getAddress())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each link address is tested with its own prefix length through PhoneLinkPolicy.sameSubnet.
     */
    boolean subnetContains(Network n, InetAddress host) {
        if (cm == null || n == null || host == null) {
            return false;
        }
        android.net.LinkProperties lp = cm.getLinkProperties(n);
        if (lp == null) {
            return false;
        }
        for (android.net.LinkAddress la : lp.getLinkAddresses()) {
            if (PhoneLinkPolicy.sameSubnet(host, la.getAddress(), la.getPrefixLength())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The same subnet test, but run over the kernel interface list instead of ConnectivityManager
     * networks, and limited to interfaces the policy accepts. Interfaces that are down, loopback,
     * or whose state can't be read are skipped.
     */
    static boolean localLanContains(InetAddress host) {
        if (host == null) {
            return false;
        }
        try {
            java.util.Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
            if (all == null) {
                return false;
            }
            for (NetworkInterface ni : java.util.Collections.list(all)) {
                try {
                    if (!ni.isUp() || ni.isLoopback()) {
                        continue;
                    }
                } catch (SocketException ignored) {
                    continue;
                }
                if (!PhoneLinkPolicy.isPhoneLinkLanInterface(ni.getName(),
                        java.util.Collections.list(ni.getInetAddresses()))) {
                    continue;
                }
                for (java.net.InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    if (PhoneLinkPolicy.sameSubnet(host, ia.getAddress(),
                            ia.getNetworkPrefixLength())) {
                        return true;
                    }
                }
            }
        } catch (SocketException ignored) {
            // LAN yok kabul
        }
        return false;
    }

    /**
     * Uses NetworkInfo's detailed state, where BLOCKED means this app's access to the network is
     * blocked.
     */
    boolean isBlocked(Network n) {
        if (cm == null || n == null) {
            return false;
        }
        NetworkInfo info = cm.getNetworkInfo(n);
        return info != null && info.getDetailedState() == NetworkInfo.DetailedState.BLOCKED;
    }

    boolean activeNetworkBlocked() {
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.getDetailedState() == NetworkInfo.DetailedState.BLOCKED;
    }

    /**
     * A reported Wi-Fi network counts as usable unless it is blocked, even without validation.
     * Otherwise the active network must not be blocked and a LAN interface must exist; a phone
     * with only an unblocked cellular network and no such interface gets false.
     */
    boolean usableForPhoneLink() {
        Network n = findWifiNetwork();
        if (n != null) {
            return !isBlocked(n);
        }
        return !activeNetworkBlocked() && hasLocalLanInterface();
    }

    private static boolean hasLocalLanInterface() {
        try {
            java.util.Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
            if (all == null) {
                return false;
            }
            for (NetworkInterface ni : java.util.Collections.list(all)) {
                try {
                    if (!ni.isUp() || ni.isLoopback()) {
                        continue;
                    }
                } catch (SocketException ignored) {
                    continue;
                }
                if (PhoneLinkPolicy.isPhoneLinkLanInterface(ni.getName(),
                        java.util.Collections.list(ni.getInetAddresses()))) {
                    return true;
                }
            }
        } catch (SocketException ignored) {
            // LAN gözlemlenemiyor kabul
        }
        return false;
    }

    /**
     * A null action unregisters the callback. A non-null one registers only if none is registered,
     * so a second, different action is ignored until the first is cleared.
     */
    synchronized void watchNetworkChanges(Runnable onChange) {
        if (onChange == null) {
            if (watcher != null && cm != null) {
                try {
                    cm.unregisterNetworkCallback(watcher);
                } catch (RuntimeException ignored) {
                }
            }
            watcher = null;
            return;
        }
        if (watcher != null || cm == null) {
            return;
        }
        // Drops the INTERNET requirement so Wi-Fi networks without internet access still trigger
        // the callback.
        NetworkRequest req = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        ConnectivityManager.NetworkCallback cb = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                onChange.run();
            }

            @Override
            public void onBlockedStatusChanged(Network network, boolean blocked) {
                // Only a change to unblocked is reported; becoming blocked and losing a network
                // are not passed on.
                if (!blocked) {
                    onChange.run();
                }
            }
        };
        // If registration fails, watcher stays null so a later call can try again.
        try {
            cm.registerNetworkCallback(req, cb);
            watcher = cb;
        } catch (RuntimeException ignored) {
            watcher = null;
        }
    }

    WifiManager.MulticastLock acquireMulticastLock() {
        if (wifi == null) {
            return null;
        }
        try {
            WifiManager.MulticastLock lock = wifi.createMulticastLock("arabam-phonelink");
            // Without reference counting, a single release frees the lock however many times it
            // was acquired; the caller owns the release.
            lock.setReferenceCounted(false);
            lock.acquire();
            return lock;
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
