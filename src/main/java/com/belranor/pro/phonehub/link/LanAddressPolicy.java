/*
 * Decides which addresses the LAN link may talk to. The phone reaches the car only on the local
 * network, so every TCP connect and every accepted beacon sender must pass isLocal: loopback,
 * private IPv4 (10/8, 172.16/12, 192.168/16), link-local (169.254/16, fe80::/10), IPv6 site-local
 * and unique-local (fc00::/7). Public, multicast and any-local (0.0.0.0, ::) addresses never pass.
 */
package com.belranor.pro.phonehub.link;

import java.net.Inet6Address;
import java.net.InetAddress;

/** LAN bağlantısının adres politikası. */
public enum LanAddressPolicy {

    /** Yalnız yerel ağ adresleri. */
    LOCAL_ONLY;

    /** Bu politika adrese izin veriyor mu. */
    boolean allows(InetAddress address) {
        return isLocal(address);
    }

    /** Adres yerel ağda mı (loopback, özel, link-local, unique-local). */
    public static boolean isLocal(InetAddress address) {
        // Any-local and multicast are ruled out first: a wildcard is no peer, and a multicast
        // group reaches beyond the one car.
        if (address == null || address.isAnyLocalAddress() || address.isMulticastAddress()) {
            return false;
        }
        if (address.isLoopbackAddress() || address.isSiteLocalAddress()
                || address.isLinkLocalAddress()) {
            return true;
        }
        // InetAddress has no test for fc00::/7; its first seven bits are 1111110.
        return address instanceof Inet6Address && (address.getAddress()[0] & 0xFE) == 0xFC;
    }
}
