/*
 * The car's LAN beacon: a single UDP datagram the car sends to port 47653 so a phone that has no
 * working address hint can still find it. The payload is US-ASCII text
 * "PHONEHUB1 <hint> <tcpPort>": a fixed tag, the car's hint (8 lowerhex) and the decimal TCP
 * port (1-65535) the car listens on, separated by single spaces, nothing else. The hint is the
 * first 4 bytes of SHA-256 over the car's fingerprint text, so a phone can tell its own car from
 * others on the same LAN while the broadcast does not hand every listener the fingerprint itself.
 * The sender's address is taken from the datagram, not from the text.
 */
package com.belranor.pro.phonehub.link;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Araç beacon'unun biçimi: üretme ve ayrıştırma. */
public final class LanBeacon {

    /** Araç beacon'larının gönderildiği UDP portu. */
    public static final int UDP_PORT = 47653;
    private static final String TAG = "PHONEHUB1";
    /** "PHONEHUB1 " (10) + ipucu (8) + " " + port (en çok 5): daha uzunu beacon değildir. */
    private static final int MAX_CHARS = 24;

    /** Beacon'daki araç ipucu. */
    public final String idHint;
    /** Aracın dinlediği TCP portu. */
    public final int port;

    private LanBeacon(String idHint, int port) {
        this.idHint = idHint;
        this.port = port;
    }

    /** Parmak izinden beacon ipucu: SHA-256(parmak izi) ilk 4 bayt, 8 lowerhex. */
    public static String hintOf(String fingerprint) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest(fingerprint.getBytes(StandardCharsets.US_ASCII));
            StringBuilder sb = new StringBuilder(8);
            for (int i = 0; i < 4; i++) {
                sb.append(Character.forDigit((d[i] >> 4) & 0xF, 16))
                        .append(Character.forDigit(d[i] & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256.
            throw new IllegalStateException(e);
        }
    }

    /** Aracın göndereceği beacon içeriği. */
    public static byte[] payload(String hint, int tcpPort) {
        return (TAG + " " + hint + " " + tcpPort).getBytes(StandardCharsets.US_ASCII);
    }

    /** Beacon içeriğini ayrıştırır; biçime uymayan her girdi null. */
    public static LanBeacon parse(byte[] data, int offset, int length) {
        if (data == null || length <= 0 || length > MAX_CHARS) return null;
        String text = new String(data, offset, length, StandardCharsets.US_ASCII);
        String[] parts = text.split(" ", -1);
        if (parts.length != 3 || !TAG.equals(parts[0])) return null;
        if (!parts[1].matches("[0-9a-f]{8}") || !parts[2].matches("[1-9][0-9]{0,4}")) return null;
        int port = Integer.parseInt(parts[2]);
        return port <= 65535 ? new LanBeacon(parts[1], port) : null;
    }
}
