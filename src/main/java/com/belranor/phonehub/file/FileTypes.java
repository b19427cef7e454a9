/*
 * Decides which MIME types may be transferred, how large a transfer may be, and whether a file's
 * leading bytes match its declared type. sniff maps a header of at least 12 bytes to one of the
 * allowed types or to null. consistent compares that result with the declared type after folding
 * two aliases. The transfer engine checks offers with allowed and MAX_BYTES, and checks the first
 * received or stored bytes with sniff and consistent.
 */
package com.belranor.phonehub.file;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Aktarılabilir dosya türleri. {@link #sniff}, dosyanın <em>gerçekte</em> ne olduğunu ilk
 * baytlardan söyler; {@link #consistent} bunu bildirilen mime ile karşılaştırır.
 */
public final class FileTypes {

    private FileTypes() { }

    /** Bir transferin en büyük boyutu. */
    public static final long MAX_BYTES = 200L * 1024 * 1024;

    /**
     * Lookup is by exact, case-sensitive string, so a declared "image/JPEG" or a type with
     * parameters is not allowed.
     */
    public static final Set<String> ALLOWED = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "image/jpeg", "image/png", "image/webp", "image/gif", "image/heic",
            "application/pdf",
            "audio/mpeg", "audio/mp4", "audio/aac", "audio/ogg", "audio/flac",
                "audio/wav", "audio/x-wav")));

    public static boolean allowed(String mime) {
        return mime != null && ALLOWED.contains(mime);
    }

    /** Dosyanın gerçek türünü ilk baytlardan bulur; tanınmıyorsa null döner. */
    public static String sniff(byte[] head, int len) {
        // Twelve bytes are required because the checks read up to index 11; any shorter input is
        // unrecognized.
        if (head == null || len < 12) return null;
        if ((head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xD8 && (head[2] & 0xFF) == 0xFF) return "image/jpeg";
        if ((head[0] & 0xFF) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G') return "image/png";
        if (head[0] == 'G' && head[1] == 'I' && head[2] == 'F' && head[3] == '8') return "image/gif";
        if (head[0] == '%' && head[1] == 'P' && head[2] == 'D' && head[3] == 'F') return "application/pdf";
        if (head[0] == 'R' && head[1] == 'I' && head[2] == 'F' && head[3] == 'F') {
            if (head[8] == 'W' && head[9] == 'E' && head[10] == 'B' && head[11] == 'P') return "image/webp";
            if (head[8] == 'W' && head[9] == 'A' && head[10] == 'V' && head[11] == 'E') return "audio/wav";
        }
        // Any header with this marker at offset 4 is decided here, and an unknown brand returns
        // null without trying the checks below.
        if (head[4] == 'f' && head[5] == 't' && head[6] == 'y' && head[7] == 'p') {
            String brand = new String(head, 8, 4, StandardCharsets.US_ASCII);
            if (brand.startsWith("heic") || brand.startsWith("heix") || brand.startsWith("mif1")) {
                return "image/heic";
            }
            // brand is the four ASCII bytes at offsets 8 to 11; startsWith lets the three-letter
            // brands match whatever fourth byte follows.
            if (brand.startsWith("M4A") || brand.startsWith("M4B")
                    || brand.startsWith("mp42") || brand.startsWith("isom")) {
                return "audio/mp4";
            }
            // Tanınmayan ftyp markası.
            return null;
        }
        if (head[0] == 'O' && head[1] == 'g' && head[2] == 'g' && head[3] == 'S') return "audio/ogg";
        if (head[0] == 'f' && head[1] == 'L' && head[2] == 'a' && head[3] == 'C') return "audio/flac";
        if (head[0] == 'I' && head[1] == 'D' && head[2] == '3') return "audio/mpeg";
        // Çerçeve eşzamanlaması; katman bitleri 0 ise ADTS (AAC), değilse MPEG ses.
        if ((head[0] & 0xFF) == 0xFF && (head[1] & 0xE0) == 0xE0) {
            return (head[1] & 0x06) == 0 ? "audio/aac" : "audio/mpeg";
        }
        return null;
    }

    /** Bildirilen mime, içerikten bulunanla (eş adlar dahil) uyuşuyor mu? */
    public static boolean consistent(String declared, String sniffed) {
        // An unrecognized header gives null, so it is never consistent with any declared type.
        if (declared == null || sniffed == null) return false;
        if (declared.equals(sniffed)) return true;
        // Aliases are folded on both sides. Example: a declared audio/x-wav matches a sniffed
        // audio/wav, and a declared audio/mp4 matches a sniffed audio/aac.
        String d = norm(declared);
        String s = norm(sniffed);
        return d.equals(s);
    }

    private static String norm(String mime) {
        // Only these two aliases are folded; every other type must match exactly.
        return switch (mime) {
            case "audio/x-wav" -> "audio/wav";
            case "audio/aac" -> "audio/mp4";
            default -> mime;
        };
    }

}
