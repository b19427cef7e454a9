/*
 * Validates, parses and prints the QR pairing invitation URI, and derives the HMAC proof that
 * binds a transcript to the invitation's 32-byte shared secret. Instances come only from of(),
 * parse() or withAccessPoint(), which check every field before calling the private constructor, so
 * a held invitation always has well-formed fields. Each instance owns its own secret array, which
 * wipe() zeroes in place. parse() returns a ParseResult holding either an invitation or the first
 * ParseError found, and toUri() writes the same key=value layout that parse() reads.
 */
package com.belranor.phonehub.protocol;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Telefon bağlantısı eşleşme daveti: sunucu parmak izi, davet kimliği,
 * paylaşılan gizli, son kullanma zamanı ve isteğe bağlı LAN / erişim noktası
 * ipuçları. QR ile taşınan URI biçimine çevrilir ve oradan ayrıştırılır.
 *
 * <p>Paylaşılan gizlinin baytlarına dışarıdan yalnız {@link #secretCopy()}
 * ile bir kopya olarak erişilir.
 */
public final class PairingInvitation {

    /** URI öneki. */
    public static final String PREFIX = "caros-phonelink:v2?";
    /** Paylaşılan gizlinin boyu: 32 bayt. */
    public static final int SECRET_BYTES = 32;
    /** Bağlama anahtarı türetiminde kullanılan HKDF info değeri. */
    static final String BIND_INFO = "caros-phonelink-v2|bind";
    /** URI boyut sınırı — sınır üstünde reddedilir. */
    public static final int MAX_URI_CHARS = 256;
    /** Eski bağlantı öneki; ayrı bir hata ile reddedilir. */
    public static final String LEGACY_LINK_PREFIX = "carlauncher://";
    /** Parmak izi uzunluğu: 32 lowerhex karakter. */
    public static final int FINGERPRINT_HEX_CHARS = 32;
    /** Davet kimliği uzunluğu: 16 lowerhex karakter. */
    public static final int INVITATION_ID_HEX_CHARS = 16;

    private final String serverFingerprint;
    private final String invitationId;
    /**
     * Owned by this instance only: every creation path either clones it or hands over a freshly
     * decoded array.
     */
    private final byte[] secret;
    private final long expiresAtWallMs;
    private final String lanHost;
    /**
     * -1 exactly when lanHost is null, otherwise 1–65535.
     */
    private final int lanPort;

    /**
     * apSsid and apPass are either both null or both pass isApSsid/isApPass.
     */
    private final String apSsid;
    private final String apPass;
    /**
     * Performs no checks and stores the secret array without copying it, so callers must validate
     * first and pass an array nothing else holds.
     */
    private PairingInvitation(String serverFingerprint, String invitationId, byte[] secret,
                              long expiresAtWallMs, String lanHost, int lanPort,
                              String apSsid, String apPass) {
        this.serverFingerprint = serverFingerprint;
        this.invitationId = invitationId;
        this.secret = secret;
        this.expiresAtWallMs = expiresAtWallMs;
        this.lanHost = lanHost;
        this.lanPort = lanPort;
        this.apSsid = apSsid;
        this.apPass = apPass;
    }

    /** {@code DIRECT-<iki karakterli kod>-<ad≤20>} biçimi mi? */
    public static boolean isApSsid(String ssid) {
        // Accepts e.g. "DIRECT-a7-Car_1" and rejects an empty name or one longer than 20
        // characters.
        return ssid != null && ssid.matches("DIRECT-[A-Za-z0-9]{2}-[A-Za-z0-9_-]{1,20}");
    }

    /** Grup şifresi mi? 12–32 alfanümerik karakter. */
    public static boolean isApPass(String pass) {
        return pass != null && pass.matches("[A-Za-z0-9]{12,32}");
    }

    /** Davete telefonun grup kimliğini ekler. Geçersizse daveti değiştirmeden döner. */
    public PairingInvitation withAccessPoint(String ssid, String pass) {
        // An invalid pair returns this same instance; a valid one gets a cloned secret, so wiping
        // either invitation leaves the other intact.
        if (!isApSsid(ssid) || !isApPass(pass)) return this;
        return new PairingInvitation(serverFingerprint, invitationId, secret.clone(),
                expiresAtWallMs, lanHost, lanPort, ssid, pass);
    }

    /**
     * Kurucu: alanları doğrular, paylaşılan gizliyi savunmacı kopyalar.
     * {@code lanHost} null ise {@code lanPort} -1 olmalı; varsa host geçerli
     * IPv4, port 1–65535 olmalı. Geçersizse null.
     */
    public static PairingInvitation of(String serverFingerprint, String invitationId,
                                       byte[] secret, long expiresAtWallMs,
                                       String lanHost, int lanPort) {
        if (!isLowerHex(serverFingerprint, FINGERPRINT_HEX_CHARS)) return null;
        if (!isLowerHex(invitationId, INVITATION_ID_HEX_CHARS)) return null;
        if (secret == null || secret.length != SECRET_BYTES) return null;
        if (expiresAtWallMs <= 0) return null;
        // -1 is the only port accepted without a host, which matches the "no LAN hint" state that
        // parse() produces.
        if (lanHost == null) {
            if (lanPort != -1) return null;
        } else {
            if (!isIpv4(lanHost) || lanPort < 1 || lanPort > 65535) return null;
        }
        // Access point fields start null; withAccessPoint() is the only way to add them here.
        return new PairingInvitation(serverFingerprint, invitationId,
                secret.clone(), expiresAtWallMs, lanHost, lanPort, null, null);
    }

    /**
     * Davet URI'sini ayrıştırır.
     *
     * <p>Reddeder: boş/çok uzun, eski önekli, öneksiz, desteklenmeyen sürüm,
     * bilinmeyen/yinelenen alan, eksik zorunlu alan, geçersiz
     * key=value sözdizimi, geçersiz parmak izi/davet kimliği/gizli,
     * geçersiz süre/host/port/erişim noktası.
     */
    public static ParseResult parse(String uri) {
        if (uri == null || uri.isEmpty()) return error(ParseError.EMPTY);
        if (uri.length() > MAX_URI_CHARS) return error(ParseError.TOO_LONG);
        // The legacy prefix is compared case-insensitively and before the new prefix, so such
        // links get LEGACY_LINK and not NOT_PHONE_LINK.
        if (uri.regionMatches(true, 0, LEGACY_LINK_PREFIX, 0, LEGACY_LINK_PREFIX.length())) {
            return error(ParseError.LEGACY_LINK);
        }
        if (!uri.startsWith("caros-phonelink:")) return error(ParseError.NOT_PHONE_LINK);
        // A phone-link URI with another version, e.g. "caros-phonelink:v3?…", reaches this check
        // and gives UNSUPPORTED_VERSION.
        if (!uri.startsWith(PREFIX)) return error(ParseError.UNSUPPORTED_VERSION);
        String query = uri.substring(PREFIX.length());
        if (query.isEmpty()) return error(ParseError.MISSING_FIELD);

        String fp = null, inv = null, ps = null, exp = null, lan = null, ap = null;
        Set<String> seen = new HashSet<>();
        // Limit -1 keeps trailing empty parts, so "fp=…&" yields an empty part that fails as
        // MALFORMED rather than being dropped.
        for (String part : query.split("&", -1)) {
            int eq = part.indexOf('=');
            // Rejects both a part without '=' (-1) and an empty name such as "=x" (0).
            if (eq <= 0) return error(ParseError.MALFORMED);
            String name = part.substring(0, eq);
            String value = part.substring(eq + 1);
            // An empty value or one with characters outside the plain set fails here, before the
            // duplicate or name checks.
            if (!isPlainValue(value)) return error(ParseError.MALFORMED);
            // Runs before the name switch, so a repeated known field gives DUPLICATE_FIELD, while
            // an unknown name fails as UNKNOWN_FIELD at its first appearance.
            if (!seen.add(name)) return error(ParseError.DUPLICATE_FIELD);
            switch (name) {
                case "fp" -> fp = value;
                case "inv" -> inv = value;
                case "ps" -> ps = value;
                case "exp" -> exp = value;
                case "lan" -> lan = value;
                case "ap" -> ap = value;
                default -> { return error(ParseError.UNKNOWN_FIELD); }
            }
        }
        // lan and ap stay optional; the four others must all appear.
        if (fp == null || inv == null || ps == null || exp == null) {
            return error(ParseError.MISSING_FIELD);
        }
        if (!isLowerHex(fp, FINGERPRINT_HEX_CHARS)) return error(ParseError.BAD_FINGERPRINT);
        if (!isLowerHex(inv, INVITATION_ID_HEX_CHARS)) return error(ParseError.BAD_INVITATION_ID);
        // From here on the decoded secret exists, so every later rejection zeroes it before
        // returning.
        byte[] secret = decodeSecret(ps);
        if (secret == null) return error(ParseError.BAD_SECRET);
        long expiresAt = parsePositiveLong(exp);
        if (expiresAt <= 0) {
            Arrays.fill(secret, (byte) 0);
            return error(ParseError.BAD_EXPIRY);
        }
        String host = null;
        int port = -1;
        if (lan != null) {
            int colon = lan.lastIndexOf(':');
            host = colon > 0 ? lan.substring(0, colon) : null;
            port = colon > 0 ? (int) Math.min(parsePositiveLong(lan.substring(colon + 1)), 65536L) : -1;
            if (host == null || !isIpv4(host) || port < 1 || port > 65535) {
                Arrays.fill(secret, (byte) 0);
                return error(ParseError.BAD_LAN);
            }
        }
        String apSsid = null, apPass = null;
        if (ap != null) {
            // Splits at the first ':'; a colon in the password could not pass anyway, since
            // isPlainValue allows ':' but isApPass does not.
            int colon = ap.indexOf(':');
            apSsid = colon > 0 ? ap.substring(0, colon) : null;
            apPass = colon > 0 ? ap.substring(colon + 1) : null;
            if (!isApSsid(apSsid) || !isApPass(apPass)) {
                Arrays.fill(secret, (byte) 0);
                return error(ParseError.BAD_AP);
            }
        }
        // The decoded array is handed over without a clone, because no other reference to it
        // exists.
        return new ParseResult(new PairingInvitation(fp, inv, secret, expiresAt,
                host, port, apSsid, apPass), null);
    }

    /** {@link #parse} işleminin karşı yönü — QR bunu basar. */
    public String toUri() {
        // Values are written unescaped; the checks already applied keep them within the plain
        // character set. With a 13-digit expiry and no hints the result is 140 characters, and the
        // longest LAN and AP hints add 26 and 67.
        StringBuilder sb = new StringBuilder(PREFIX)
                .append("fp=").append(serverFingerprint)
                .append("&inv=").append(invitationId)
                .append("&ps=").append(Base64.getUrlEncoder()
                        .withoutPadding().encodeToString(secret))
                .append("&exp=").append(expiresAtWallMs);
        if (lanHost != null) sb.append("&lan=").append(lanHost).append(':').append(lanPort);
        if (apSsid != null) sb.append("&ap=").append(apSsid).append(':').append(apPass);
        return sb.toString();
    }

    /**
     * Davet bağlama kanıtı:
     * {@code HKDF-SHA256(salt=transcript, ikm=paylaşılan gizli,
     * info=BIND_INFO, 32)} ile türetilen anahtarla
     * {@code HMAC-SHA256(transcript)}.
     *
     * @throws GeneralSecurityException girdi geçersizse veya HMAC kullanılamıyorsa
     */
    public static byte[] bindingProof(byte[] secret, byte[] transcript)
            throws GeneralSecurityException {
        if (secret == null || secret.length != SECRET_BYTES || transcript == null) {
            throw new GeneralSecurityException("bağlama girdisi geçersiz");
        }
        // The transcript serves as both the HKDF salt and the HMAC message, so the derived key
        // depends on that exact transcript as well as the secret.
        byte[] bindKey = HkdfSha256.derive(transcript, secret, BIND_INFO, 32);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(bindKey, "HmacSHA256"));
            return mac.doFinal(transcript);
        } finally {
            // Runs even when getInstance or init throws, so the derived key is always zeroed.
            Arrays.fill(bindKey, (byte) 0);
        }
    }

    /** Zamanlama-güvenli bağlama kanıtı doğrulaması; her hatada false. */
    public static boolean verifyBindingProof(byte[] secret, byte[] transcript, byte[] proofFromCard) {
        // A null or empty proof fails at once, without deriving a key.
        if (proofFromCard == null || proofFromCard.length == 0) return false;
        try {
            byte[] expected = bindingProof(secret, transcript);
            try {
                // MessageDigest.isEqual returns false on a length mismatch and does not stop at
                // the first differing byte.
                return MessageDigest.isEqual(expected, proofFromCard);
            } finally {
                Arrays.fill(expected, (byte) 0);
            }
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    /** Sunucu parmak izi (32 lowerhex). */
    public String serverFingerprint() { return serverFingerprint; }

    public String invitationId() { return invitationId; }

    /** Epoch milisaniyesi; son kullanma zamanı. */
    public long expiresAtWallMs() { return expiresAtWallMs; }

    /** LAN ipucu hostu — yoksa null. */
    public String lanHost() { return lanHost; }

    /**
     * -1 when hasLanHint() is false.
     */
    public int lanPort() { return lanPort; }

    public boolean hasLanHint() { return lanHost != null; }

    /** Telefonun grup kimliği — yoksa null. */
    public String apSsid() { return apSsid; }

    public String apPass() { return apPass; }

    /** Paylaşılan gizlinin bir kopyası. */
    public byte[] secretCopy() { return secret.clone(); }

    /** Paylaşılan gizliyi sıfırlar. */
    public void wipe() { Arrays.fill(secret, (byte) 0); }

    /** Günlük güvenli: gizli ve şifre maskelenir. */
    @Override
    public String toString() {
        // The secret is always replaced by asterisks, as is the AP password whenever a hint
        // exists.
        return "PairingInvitation{fp=" + serverFingerprint + ",inv=" + invitationId
                + ",ps=******,exp=" + expiresAtWallMs
                + (lanHost != null ? ",lan=" + lanHost + ":" + lanPort : "")
                + (apSsid != null ? ",ap=" + apSsid + ":******" : "") + "}";
    }

    /** Ayrıştırma sonucu: ya davet ya sebep. */
    public static final class ParseResult {
        /**
         * Exactly one of these two fields is non-null: error() sets only the reason, and the
         * success path sets only the invitation.
         */
        public final PairingInvitation invitation;
        public final ParseError error;

        private ParseResult(PairingInvitation invitation, ParseError error) {
            this.invitation = invitation;
            this.error = error;
        }

        /** Başarı: davet var. */
        public boolean ok() { return invitation != null; }
    }

    /** Reddetme sebepleri. */
    public enum ParseError {
        EMPTY, TOO_LONG, LEGACY_LINK, NOT_PHONE_LINK, UNSUPPORTED_VERSION,
        MALFORMED, UNKNOWN_FIELD, DUPLICATE_FIELD, MISSING_FIELD,
        BAD_FINGERPRINT, BAD_INVITATION_ID, BAD_SECRET, BAD_EXPIRY, BAD_LAN, BAD_AP
    }

    private static ParseResult error(ParseError reason) {
        return new ParseResult(null, reason);
    }

    /** Değer boş değil ve yalnız harf, rakam ve {@code . : _ -} içeriyor mu? */
    private static boolean isPlainValue(String value) {
        // Excludes '=', '&', '%', '+' and '/', so percent-encoded values and standard base64 are
        // rejected as MALFORMED.
        if (value.isEmpty()) return false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            boolean ok = c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z'
                    || c >= '0' && c <= '9' || c == '.' || c == ':' || c == '_' || c == '-';
            if (!ok) return false;
        }
        return true;
    }

    /**
     * Uppercase digits are rejected, so "ABCD…" fails even at the right length.
     */
    static boolean isLowerHex(String value, int length) {
        if (value == null || value.length() != length) return false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (!(c >= '0' && c <= '9' || c >= 'a' && c <= 'f')) return false;
        }
        return true;
    }

    /** 32 baytın dolgusuz base64url'i tam 43 karakter; dolgu/standart alfabe reddi. */
    private static byte[] decodeSecret(String value) {
        // 32 bytes are 256 bits, and at 6 bits per character unpadded base64url needs ceil(256/6)
        // = 43 characters.
        if (value.length() != 43) return null;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            boolean urlSafe = c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z'
                    || c >= '0' && c <= '9' || c == '_' || c == '-';
            if (!urlSafe) return null;
        }
        try {
            byte[] decoded =
                    Base64.getUrlDecoder().decode(value.getBytes(StandardCharsets.US_ASCII));
            // Kept as a second guard after decoding; a wrong-length result is zeroed before it is
            // discarded.
            if (decoded.length != SECRET_BYTES) {
                Arrays.fill(decoded, (byte) 0);
                return null;
            }
            return decoded;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Taşma güvenli katı pozitif ondalık sayı ayrıştırma; geçersizse -1. */
    private static long parsePositiveLong(String value) {
        // At most 18 digits stays below Long.MAX_VALUE's 19, so parseLong cannot overflow. Leading
        // zeros pass ("007" → 7), but "0" gives -1.
        if (value == null || value.isEmpty() || value.length() > 18) return -1;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < '0' || c > '9') return -1;
        }
        long parsed = Long.parseLong(value);
        return parsed > 0 ? parsed : -1;
    }

    /** Başında sıfır yok, 0–255 sekizli, tam dört parça; IPv6/isim yok. */
    static boolean isIpv4(String host) {
        if (host == null) return false;
        // Limit -1 keeps empty parts, so "1.2.3." fails the empty-part test instead of looking
        // like three parts.
        String[] parts = host.split("\\.", -1);
        if (parts.length != 4) return false;
        for (String part : parts) {
            if (part.isEmpty() || part.length() > 3) return false;
            if (part.length() > 1 && part.charAt(0) == '0') return false;
            for (int i = 0; i < part.length(); i++) {
                char c = part.charAt(i);
                if (c < '0' || c > '9') return false;
            }
            // At most three digits here, so parseInt cannot overflow; "256" fails the 255 limit.
            if (Integer.parseInt(part) > 255) return false;
        }
        return true;
    }
}
