/*
 * Holds PhoneLink's decision rules as pure functions that have no Android dependency and can be
 * tested on their own. They cover reconnect backoff, same-origin checks for callers, choosing LAN
 * interfaces and connection candidates, choosing the target device, gating auto-start,
 * foreground-service state and text, and subnet checks. Each method depends only on its arguments
 * and the fixed tables here.
 */
package com.valvozo.arabamcebimde.phonelink;

import com.belranor.pro.phonehub.link.LanAddressPolicy;

import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * PhoneLink karar mantığı — android.* importsuz saf fonksiyonlar.
 */
public final class PhoneLinkPolicy {

    private PhoneLinkPolicy() {
    }

    /** Yeniden bağlanma geri çekilme adımları. */
    static final long[] RECONNECT_BACKOFF_MS = {2_000L, 5_000L, 10_000L, 20_000L, 30_000L};

    /** Geri çekilme adım sayısı. */
    public static int maxReconnectAttempts() {
        // The reconnect loop can use this as its attempt limit, since reconnectDelayMs returns -1
        // beyond it.
        return RECONNECT_BACKOFF_MS.length;
    }

    /** {@code attempt}: 1'den başlayan deneme numarası. Listenin dışı → -1 (pes). */
    public static long reconnectDelayMs(int attempt) {
        // Attempt 1 gives 2000 ms, attempt 3 gives 10000 ms, and attempt 6 or 0 gives -1, meaning
        // stop trying.
        if (attempt < 1 || attempt > RECONNECT_BACKOFF_MS.length) return -1L;
        return RECONNECT_BACKOFF_MS[attempt - 1];
    }

    /** Çağıran sayfanın kökeni sunucu kökeniyle aynı mı. */
    public static boolean isAllowedCallerOrigin(String senderUrl, String serverBaseUrl) {
        // If the sender URL cannot be parsed, the result is false. An unparsable server URL can
        // never equal a non-null sender origin either.
        String sender = originOf(senderUrl);
        String server = originOf(serverBaseUrl);
        return sender != null && sender.equals(server);
    }

    /** Varsayılan portlu normalize köken; yalnız http(s) için. */
    static String originOf(String url) {
        if (url == null || url.isEmpty()) return null;
        try {
            URI u = new URI(url);
            String scheme = u.getScheme();
            String host = u.getHost();
            if (scheme == null || host == null) return null;
            scheme = scheme.toLowerCase(Locale.ROOT);
            if (!scheme.equals("https") && !scheme.equals("http")) return null;
            int port = u.getPort();
            if (port == -1) port = scheme.equals("https") ? 443 : 80;
            return scheme + "://" + host.toLowerCase(Locale.ROOT) + ":" + port;
        } catch (Exception e) {
            return null;
        }
    }

    /** Arayüz PhoneLink LAN'ı sayılır mı: hücresel/sanal önekler elenir, sonra
     *  link-local olmayan yerel adres aranır. */
    public static boolean isPhoneLinkLanInterface(String interfaceName, Iterable<InetAddress> addresses) {
        if (interfaceName == null || addresses == null) return false;
        // Prefixes are matched on the lowercased name, so "RMNET0" is excluded too. Because "lo"
        // is a prefix, any name starting with "lo" is excluded.
        String name = interfaceName.toLowerCase(Locale.ROOT);
        for (String bad : NON_LAN_INTERFACE_PREFIXES) {
            if (name.startsWith(bad)) return false;
        }
        for (InetAddress address : addresses) {
            // At least one non-null address must be local by LanAddressPolicy and not link-local.
            // An interface with only link-local addresses is rejected.
            if (address != null
                    && LanAddressPolicy.isLocal(address)
                    && !address.isLinkLocalAddress()) {
                return true;
            }
        }
        return false;
    }

    /** LAN sayılmayan arayüz adı önekleri. */
    private static final String[] NON_LAN_INTERFACE_PREFIXES = {
            "rmnet", "ccmni", "pdp", "seth", "wwan", "v4-", "clat",
            "dummy", "tun", "ppp", "ifb", "sit", "ip6", "ip_vti", "lo"
    };

    /**
     * Aday çıkarımı: hint (IP:port) önde, Wi-Fi ağ geçidi arkada; yinelenen çift tek kez.
     * Hint bozuksa sessizce atlanır.
     */
    public static List<Candidate> candidates(String hintHostPort, InetAddress gateway, int port) {
        List<Candidate> out = new ArrayList<>();
        Candidate h = parseHostPort(hintHostPort);
        if (h != null) out.add(h);
        // The gateway is added only if it is local and the port is positive. It always comes after
        // the hint, so the hint is tried first.
        if (gateway != null && LanAddressPolicy.isLocal(gateway) && port > 0) {
            boolean dup = false;
            for (Candidate c : out) {
                // A duplicate needs both the same address and the same port. The same gateway with
                // a different port from the hint is still added.
                if (c.host.equals(gateway) && c.port == port) dup = true;
            }
            if (!dup) out.add(new Candidate(gateway, port, "gateway"));
        }
        return out;
    }

    /** "host:port" ayrıştırıcısı — yerel IPv4 host + 1-65535 port değilse null. */
    static Candidate parseHostPort(String hostPort) {
        if (hostPort == null) return null;
        // The last colon is used as the separator. No colon (-1) or a leading colon (0) is
        // rejected.
        int i = hostPort.lastIndexOf(':');
        if (i <= 0) return null;
        String host = hostPort.substring(0, i);
        // Only dotted four-group digit strings are accepted, so host names and IPv6 literals are
        // rejected before parsing.
        if (!host.matches("\\d{1,3}(\\.\\d{1,3}){3}")) return null;
        int port;
        try {
            port = Integer.parseInt(hostPort.substring(i + 1));
        } catch (NumberFormatException e) {
            return null;
        }
        if (port < 1 || port > 65535) return null;
        try {
            // Any exception from resolving or checking the address is turned into null, like every
            // other bad hint.
            InetAddress a = InetAddress.getByName(host);
            if (!LanAddressPolicy.isLocal(a)) return null;
            return new Candidate(a, port, "hint");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Otomatik hedef seçimi. Önce eşleşen parmak izi güvenilenlerdeyse o; yoksa en çok
     * kullanılan güvenilir cihaz; liste boşsa null. Kullanım sayıları listeyle yan yana gelir.
     */
    public static String otomatikHedef(String kurulanFp, List<String> guvenilenler,
                                       List<Integer> kullanimlar) {
        if (guvenilenler == null || guvenilenler.isEmpty()) return null;
        // A fingerprint that was just set up wins only if it is also in the trusted list.
        if (kurulanFp != null && guvenilenler.contains(kurulanFp)) return kurulanFp;
        String en = null;
        int enSayi = -1;
        for (int i = 0; i < guvenilenler.size(); i++) {
            // Missing or null counts count as 0. Because the comparison is strict, ties keep the
            // earlier device. For example, counts [3, 5, 5] pick index 1.
            int sayi = (kullanimlar != null && i < kullanimlar.size()
                    && kullanimlar.get(i) != null) ? kullanimlar.get(i) : 0;
            if (sayi > enSayi) {
                enSayi = sayi;
                en = guvenilenler.get(i);
            }
        }
        return en;
    }

    /**
     * The window in milliseconds after this side's own Bluetooth attempt during which auto-start
     * stays blocked.
     */
    public static final long KENDI_BT_YANKI_MS = 20_000L;

    /**
     * Otomatik başlatma kararı. Kayıtlı araç cihazı ve hedef yoksa, oturum ya da deneme
     * sürüyorsa veya son kendi BT denemesinin üzerinden {@link #KENDI_BT_YANKI_MS}
     * geçmediyse başlatılmaz.
     *
     * @return null → BAŞLAT; yoksa engel nedeni.
     */
    public static String otomatikKarar(boolean kayitliAracCihazi, boolean oturumVar,
                                       String hedefFp, boolean denemeSuruyor,
                                       long simdiMs, long sonKendiBtDenemeMs) {
        // Checks run in this order, so when several apply the returned reason is the first one.
        if (!kayitliAracCihazi || hedefFp == null) return "hedef yok";
        if (oturumVar) return "oturum zaten var";
        if (denemeSuruyor) return "deneme suruyor";
        // A recorded time that is after now (negative difference) or an unset time (0) does not
        // block. For example, with last=1000 and now=15000, 14000 < 20000 blocks.
        if (sonKendiBtDenemeMs > 0 && simdiMs - sonKendiBtDenemeMs >= 0
                && simdiMs - sonKendiBtDenemeMs < KENDI_BT_YANKI_MS) return "kendi bt denemesi";
        return null;
    }

    /** Raporlanan ağ kipi: bağlantı yokken "NONE". */
    public static String reportedNetworkMode(boolean bagliMi, String sonKip) {
        // While connected, a null last mode is also reported as "NONE".
        return (bagliMi && sonKip != null) ? sonKip : "NONE";
    }

    /** Ön-plan servisi gerekli mi: bağlantı istenirken ve bağlantı durumlarından birindeyken. */
    public static boolean foregroundServiceWanted(String durum, boolean dinleyiciAcik) {
        // With the listener off, even a connected state does not need the foreground service.
        if (!dinleyiciAcik || durum == null) return false;
        switch (durum) {
            case "CONNECTING":
            case "HANDSHAKING":
            case "CONNECTED":
            case "DEGRADED":
            case "RECONNECTING":
                return true;
            default:
                return false;
        }
    }

    /** Ön-plan bildiriminin metni — köprü durumundan. */
    public static String foregroundNotificationText(String durum, boolean agBekliyor) {
        // Any state not listed, including null, falls back to the "connecting" text.
        if ("CONNECTED".equals(durum)) return "Araca bağlı";
        if ("DEGRADED".equals(durum)) return "Araca bağlı · bağlantı zayıf";
        if ("RECONNECTING".equals(durum)) return agBekliyor
                ? "Ağ bekleniyor — araca yeniden bağlanılacak"
                : "Araca yeniden bağlanılıyor…";
        return "Araca bağlanılıyor…";
    }

    /**
     * İki IPv4 adres aynı alt ağda mı. Prefix 0..32 dışı ya da IPv4 olmayan adres → false.
     */
    public static boolean sameSubnet(InetAddress a, InetAddress b, int prefix) {
        // Returns false for a null address or a prefix outside 0..32. IPv6 addresses fail the
        // length check below.
        if (a == null || b == null || prefix < 0 || prefix > 32) return false;
        byte[] x = a.getAddress();
        byte[] y = b.getAddress();
        if (x.length != 4 || y.length != 4) return false;
        // The four bytes are packed big-endian into an int, with & 0xFF so negative byte values do
        // not spread sign bits.
        int xi = ((x[0] & 0xFF) << 24) | ((x[1] & 0xFF) << 16) | ((x[2] & 0xFF) << 8) | (x[3] & 0xFF);
        int yi = ((y[0] & 0xFF) << 24) | ((y[1] & 0xFF) << 16) | ((y[2] & 0xFF) << 8) | (y[3] & 0xFF);
        // Java masks shift distances to 5 bits, so -1 << 32 would stay -1. Prefix 0 is therefore
        // special-cased to mask nothing. For prefix 24, -1 << 8 keeps the first three octets.
        int mask = prefix == 0 ? 0 : -1 << (32 - prefix);
        return (xi & mask) == (yi & mask);
    }

    /**
     * Ağa bağlamadan bağlanılır mı: Wi-Fi alt ağında değil ama yerel LAN alt ağındaysa.
     */
    public static boolean connectUnbound(boolean ayniAltAgdanMi, boolean yerelLanVar) {
        // True only when the address is outside the Wi-Fi subnet but some local LAN is present.
        return !ayniAltAgdanMi && yerelLanVar;
    }

    /** Bağlantı adayı. */
    public static final class Candidate {
        /**
         * One address and port to try. source records whether it came from the hint or the
         * gateway.
         */
        public final InetAddress host;
        public final int port;
        /** "hint" | "gateway". */
        public final String source;

        Candidate(InetAddress host, int port, String source) {
            this.host = host;
            this.port = port;
            this.source = source;
        }
    }
}
