/*
 * Builds and parses the pipe-separated ASCII messages of a file-transfer protocol. The static
 * builders each return the bytes of one message, and parse turns such bytes back into an immutable
 * FileEnvelope whose kind decides which fields carry meaning. Reasons go through token and the
 * file name is base64-encoded, so neither can add a '|' and change the field count that parse
 * checks for each kind. Parsing never throws: a malformed message yields null.
 */
package com.belranor.phonehub.file;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

/**
 * Dosya aktarımı zarfı: {@code cf1|<kind>|<id16>|<alan>...} biçiminde ASCII mesajlar üretir ve ayrıştırır.
 * Dosya adı base64 URL-safe (dolgusuz), parça verisi standart base64 ile kodlanır.
 */
public final class FileEnvelope {

    /**
     * Every message starts with these four bytes, and looksLike tests for them byte by byte rather
     * than by string comparison.
     */
    public static final String PREFIX = "cf1|";

    public enum Kind { OFFER, ACCEPT, REJECT, CHUNK, ACK, DONE, RESULT, ABORT }

    /**
     * Only the fields of the parsed kind are real; the rest hold fixed defaults (size and seq -1,
     * index and count 1, offset and totalBytes 0, data null), so callers must check kind first.
     */
    public final Kind kind;
    public final String id;
    public final long size;
    public final String sha256;
    public final String mime;
    public final String name;
    public final String batch;
    public final int index;
    public final int count;
    public final long totalBytes;
    public final long seq;
    public final long offset;
    public final byte[] data;
    public final boolean ok;
    public final String reason;

    private FileEnvelope(Kind kind, String id, long size, String sha256, String mime, String name,
                         String batch, int index, int count, long totalBytes,
                         long seq, long offset, byte[] data, boolean ok, String reason) {
        this.kind = kind; this.id = id; this.size = size; this.sha256 = sha256; this.mime = mime;
        this.name = name; this.batch = batch; this.index = index; this.count = count;
        this.totalBytes = totalBytes; this.seq = seq; this.offset = offset; this.data = data;
        this.ok = ok; this.reason = reason;
    }

    /** Yükün {@code cf1|} önekiyle başlayıp başlamadığını denetler. */
    public static boolean looksLike(byte[] p) {
        // Requiring more than four bytes rejects a bare prefix, since every valid message has at
        // least a kind after it.
        return p != null && p.length > 4
                && p[0] == 'c' && p[1] == 'f' && p[2] == '1' && p[3] == '|';
    }

    /** Tek dosyalık teklif; toplu aktarım alanları yazılmaz. */
    public static byte[] offer(String id, long size, String sha256, String mime, String name) {
        // A null batch makes the builder stop after six fields, giving the 7-part form that parse
        // reads back as index 1 of count 1 with totalBytes equal to size.
        return offer(id, size, sha256, mime, name, null, 1, 1, size);
    }

    public static byte[] offer(String id, long size, String sha256, String mime, String name,
                               String batch, int index, int count, long totalBytes) {
        // The name is URL-safe base64 without padding, so it contains no '|' and a null name is
        // sent as an empty field.
        String n = Base64.getUrlEncoder().withoutPadding()
                .encodeToString((name == null ? "" : name).getBytes(StandardCharsets.UTF_8));
        String base = PREFIX + "offer|" + id + "|" + size + "|" + sha256 + "|" + mime + "|" + n;
        if (batch == null) return ascii(base);
        // Batched offers append four fields, for the 11-part form that parse accepts.
        return ascii(base + "|" + batch + "|" + index + "|" + count + "|" + totalBytes);
    }

    public static byte[] accept(String id) { return accept(id, 0L); }

    public static byte[] accept(String id, long offset) {
        // An offset of zero or less is left out, which parse reads back as offset 0.
        return ascii(PREFIX + "accept|" + id + (offset > 0L ? "|" + offset : ""));
    }

    public static byte[] reject(String id, String reason) {
        return ascii(PREFIX + "reject|" + id + "|" + token(reason));
    }

    public static byte[] chunk(String id, long seq, byte[] raw, int off, int len) {
        byte[] head = ascii(PREFIX + "chunk|" + id + "|" + seq + "|");
        // Only the bytes from off to off+len are encoded; the standard base64 alphabet never
        // contains '|', so the data stays the single final field.
        byte[] enc = Base64.getEncoder().encode(Arrays.copyOfRange(raw, off, off + len));
        byte[] out = new byte[head.length + enc.length];
        System.arraycopy(head, 0, out, 0, head.length);
        System.arraycopy(enc, 0, out, head.length, enc.length);
        return out;
    }

    public static byte[] ack(String id, long seq) { return ascii(PREFIX + "ack|" + id + "|" + seq); }

    public static byte[] done(String id) { return ascii(PREFIX + "done|" + id); }

    public static byte[] resultOk(String id) { return ascii(PREFIX + "result|" + id + "|ok"); }

    public static byte[] resultFail(String id, String code) {
        return ascii(PREFIX + "result|" + id + "|fail|" + token(code));
    }

    public static byte[] abort(String id, String reason) {
        return ascii(PREFIX + "abort|" + id + "|" + token(reason));
    }

    /** Tanınamayan/bozuk zarfta null döner (istisna fırlatmaz). */
    public static FileEnvelope parse(byte[] payload) {
        if (!looksLike(payload)) return null;
        try {
            // The limit -1 keeps trailing empty fields, so a message ending in '|' still counts
            // that empty field and fails the exact length checks below.
            String[] p = new String(payload, StandardCharsets.US_ASCII).split("\\|", -1);
            if (p.length < 3 || !isId(p[2])) return null;
            String id = p[2];
            switch (p[1]) {
                case "offer": {
                    if (p.length != 7 && p.length != 11) return null;
                    long size = Long.parseLong(p[3]);
                    // The hash must be 64 lowercase hex characters, and the mime type 3 to 80
                    // characters from a lowercase set that has no '|'.
                    if (!p[4].matches("[0-9a-f]{64}") || !p[5].matches("[a-z0-9.+/-]{3,80}")) return null;
                    String name = new String(Base64.getUrlDecoder().decode(p[6]), StandardCharsets.UTF_8);
                    String batch = null;
                    int index = 1, count = 1;
                    long totalBytes = size;
                    if (p.length == 11) {
                        if (!isId(p[7])) return null;
                        batch = p[7]; index = Integer.parseInt(p[8]); count = Integer.parseInt(p[9]); totalBytes = Long.parseLong(p[10]);
                        // Batch fields must satisfy 1 <= index <= count and totalBytes >= size;
                        // for example index 2, count 3, size 500, totalBytes 400 is rejected.
                        if (count < 1 || index < 1 || index > count || totalBytes < size) return null;
                    }
                    return new FileEnvelope(Kind.OFFER, id, size, p[4], p[5], name, batch, index, count, totalBytes,
                            -1, 0, null, false, null);
                }
                case "accept":
                    if (p.length == 3) return simple(Kind.ACCEPT, id, null);
                    if (p.length != 4) return null;
                    // A non-numeric offset throws NumberFormatException, which the catch below
                    // turns into null like any other bad field.
                    long offset = Long.parseLong(p[3]);
                    if (offset < 0) return null;
                    return new FileEnvelope(Kind.ACCEPT, id, -1, null, null, null, null, 1, 1, 0, -1, offset,
                            null, false, null);
                case "reject": return p.length == 4 ? simple(Kind.REJECT, id, p[3]) : null;
                case "chunk":
                    if (p.length != 5) return null;
                    // The seq field is not range-checked here, and invalid base64 data throws
                    // IllegalArgumentException, which also ends in null.
                    return new FileEnvelope(Kind.CHUNK, id, -1, null, null, null, null, 1, 1, 0, Long.parseLong(p[3]), 0,
                            Base64.getDecoder().decode(p[4]), false, null);
                case "ack": return p.length == 4
                        ? new FileEnvelope(Kind.ACK, id, -1, null, null, null, null, 1, 1, 0, Long.parseLong(p[3]), 0, null, false, null)
                        : null;
                case "done": return p.length == 3 ? simple(Kind.DONE, id, null) : null;
                case "result":
                    // A result carries ok=true with four fields, or ok=false plus a failure code
                    // in the fifth field; any other shape is rejected.
                    if (p.length == 4 && "ok".equals(p[3]))
                        return new FileEnvelope(Kind.RESULT, id, -1, null, null, null, null, 1, 1, 0, -1, 0, null, true, null);
                    if (p.length == 5 && "fail".equals(p[3]))
                        return new FileEnvelope(Kind.RESULT, id, -1, null, null, null, null, 1, 1, 0, -1, 0, null, false, p[4]);
                    return null;
                case "abort": return p.length == 4 ? simple(Kind.ABORT, id, p[3]) : null;
                default: return null;
            }
        } catch (RuntimeException e) {
            // Number format errors, base64 errors and index errors all land here, which keeps the
            // promise that parse returns null and never throws.
            return null;
        }
    }

    /**
     * Builds kinds that carry only an id and an optional reason, with every other field at its
     * default.
     */
    private static FileEnvelope simple(Kind k, String id, String reason) {
        return new FileEnvelope(k, id, -1, null, null, null, null, 1, 1, 0, -1, 0, null, false, reason);
    }

    /**
     * Ids, both transfer and batch ids, must be exactly 16 lowercase hex characters.
     */
    static boolean isId(String s) { return s != null && s.matches("[0-9a-f]{16}"); }

    static String token(String c) {
        // Uppercases the text and replaces every character outside A-Z, 0-9 and '_' with '_', so
        // "peer cancelled!" becomes "PEER_CANCELLED_"; a null or empty input becomes "UNKNOWN".
        String t = c == null ? "UNKNOWN" : c.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9_]", "_");
        if (t.isEmpty()) t = "UNKNOWN";
        // Caps the token at 40 characters so reasons stay short on the wire.
        return t.length() > 40 ? t.substring(0, 40) : t;
    }

    private static byte[] ascii(String s) { return s.getBytes(StandardCharsets.US_ASCII); }
}
