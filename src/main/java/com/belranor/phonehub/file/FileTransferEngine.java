/*
 * Runs one file transfer at a time over a message link, either sending a file read from a Source
 * or receiving one into a Sink, and reports every state change to the Listener as an immutable
 * Status snapshot. Outgoing, offer sends an OFFER; the peer's ACCEPT opens the source at the
 * agreed offset, pump keeps at most WINDOW unacknowledged chunks in flight, a DONE follows the
 * last ACK, and the peer's RESULT ends the transfer. Incoming, onMessage turns an OFFER into
 * PENDING_ACCEPT, and accept or reject answers it. Chunks are then written in strict sequence
 * while being hashed, and DONE triggers the length and SHA-256 check before commit. Every public
 * entry point synchronizes on the engine and shares one set of per-transfer fields, which reset
 * clears at each new offer.
 */
package com.belranor.phonehub.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Dosya transferinin durum makinesi. Giden ya da gelen olmak üzere aynı anda <b>tek</b>
 * transfer çalıştırır; meşgulken gelen yeni teklife BUSY cevabı verir.
 *
 * <p>Her yığın onaylanır, sıra hatası aktarımı durdurur; son yığından sonra alıcı
 * SHA-256 karşılaştırmasıyla sonucu döner.
 */
public final class FileTransferEngine {

    public enum Direction { OUT, IN }

    /**
     * busy() treats OFFERED, TRANSFERRING, FINISHING and PENDING_ACCEPT as active. IDLE and the
     * four terminal phases let a new offer start in either direction.
     */
    public enum Phase {
        IDLE, OFFERED, TRANSFERRING, FINISHING, PENDING_ACCEPT,
        DONE, FAILED, REJECTED, CANCELLED
    }

    /** Bir yığındaki en büyük ikili veri. */
    public static final int CHUNK = 16 * 1024;
    /** Onaysız bekleyebilecek azami yığın sayısı. */
    public static final int WINDOW = 4;
    public interface Link {
        boolean send(byte[] payload);
    }

    /** Durum değiştikçe haber verir. */
    public interface Listener {
        void changed(Status status);
    }

    public interface Source {
        InputStream open() throws IOException;
    }

    /** Gelen baytların biriktiği yer; aktarım aynı yere eklenerek sürdürülebilir. */
    public interface Sink {
        /** Şimdiye kadar yazılmış bayt; yoksa 0. */
        default long existing() {
            return 0L;
        }

        /** Önceki denemeden kalan baytları açar; yoksa null döner. */
        default InputStream readExisting() throws IOException {
            return null;
        }

        /** Bağlantı koptu; varsayılan olarak yarım kalanı siler. */
        default void interrupted() {
            // Only onSessionClosed calls this, while cancel, ABORT and failures call discard
            // directly. Overriding it therefore lets a sink keep a partial file after a dropped
            // session, so a later accept can resume from it.
            discard();
        }

        /** {@code offset} kadar önceki bayt tutulur; diğerleri atılır. */
        OutputStream open(long offset) throws IOException;

        /** Doğrulanmış dosyayı kalıcı kıl. */
        void commit() throws IOException;

        /** Yarım kalanı sil. */
        void discard();
    }

    /** Gelen dosyayı kaydederken yer bittiğinde fırlatılır. */
    public static final class NoSpaceException extends IOException {
        /**
         * When Sink.open throws this during accept, the reason becomes NO_SPACE and, unlike other
         * storage errors, the partial file is not discarded.
         */
        public NoSpaceException() {
            super("yer yok");
        }
    }

    /** Anlık durum. */
    public static final class Status {
        /**
         * A copy of the engine's fields taken under its lock, so a listener holding one never sees
         * later changes.
         */
        public final Direction direction;
        public final Phase phase;
        public final String id;
        public final String name;
        public final long size;
        public final String mime;
        public final long bytes;      // aktarılan
        public final String reason;   // başarısızlık/ret nedeni (kodlanmış)
        public final String batch;    // çoklu göndermede aynı demet
        public final int index;       // 1'den başlar
        public final int count;
        public final long totalBytes; // tüm demetin boyutu
        public final long resumedFrom;

        Status(Direction direction, Phase phase, String id, String name, long size, String mime,
                long bytes, String reason, String batch, int index, int count, long totalBytes,
                long resumedFrom) {
            this.direction = direction; this.phase = phase; this.id = id; this.name = name;
            this.size = size; this.mime = mime; this.bytes = bytes; this.reason = reason;
            this.batch = batch; this.index = index; this.count = count;
            this.totalBytes = totalBytes; this.resumedFrom = resumedFrom;
        }
    }

    private final Link link;
    private final Listener listener;

    // Birikmiş durum.
    private Direction dir;
    /**
     * Only reset, finish and the message handlers change phase. After a transfer ends, phase, id
     * and name keep their last values until the next offer.
     */
    private Phase phase = Phase.IDLE;
    private String id;
    private String name;
    private long size;
    private String mime;
    private String sha256;
    private long bytes;
    private String reason;
    private String batch;
    private int index = 1, count = 1;
    private long totalBytes, resumedFrom;

    // Giden.
    private Source source;
    private InputStream in;
    /**
     * nextSeq is the number of the next chunk to send and ackedSeq the last acknowledged one, so
     * nextSeq - ackedSeq - 1 chunks are in flight.
     */
    private long nextSeq, ackedSeq;
    private boolean eof;

    // Gelen.
    private Sink sink;
    private OutputStream out;
    private long expectedSeq;
    private MessageDigest digest;
    /**
     * Becomes true once the file's first bytes have been sniffed and found consistent with the
     * offered mime. After that, onChunk writes without checking the type again.
     */
    private boolean typeChecked;

    public FileTransferEngine(Link link, Listener listener) {
        this.link = link;
        this.listener = listener;
    }

    /** Yeni bir aktarım kimliği üretir. */
    public static String newId(SecureRandom rng) {
        byte[] b = new byte[8];
        rng.nextBytes(b);
        StringBuilder sb = new StringBuilder(16);
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    /** Dosya adını yol enjeksiyonuna karşı temizler ve sınırlar. */
    public static String displayName(String raw) {
        String n = raw == null ? "" : raw;
        // Only the text after the last slash or backslash survives. Example: "../a/b:c.pdf" keeps
        // "b:c.pdf", and the replacement below turns it into "b_c.pdf"; a null or blank name ends
        // up as the fallback.
        int cut = Math.max(n.lastIndexOf('/'), n.lastIndexOf('\\'));
        if (cut >= 0) n = n.substring(cut + 1);
        n = n.replaceAll("[\\p{Cntrl}:*?\"<>|]", "_").trim();
        if (n.isEmpty() || n.equals(".") || n.equals("..")) n = "dosya";
        if (n.length() > 120) n = n.substring(0, 120);
        return n;
    }

    /**
     * While this is true, a new offer in either direction is refused with BUSY.
     */
    private boolean busy() {
        return phase == Phase.OFFERED || phase == Phase.TRANSFERRING
                || phase == Phase.FINISHING || phase == Phase.PENDING_ACCEPT;
    }

    /** Geçerli aktarımın beklenen SHA-256 değeri. */
    synchronized String currentSha256() {
        return sha256;
    }

    public synchronized Status status() {
        return new Status(dir, phase, id, name, size, mime, bytes, reason,
                batch, index, count, totalBytes, resumedFrom);
    }

    /**
     * Teklif gönderir. Başarıda null, aksi halde hata kodunu döner.
     * {@code sha256Hex} dosyanın SHA-256 hex özetidir.
     */
    public synchronized String offer(String aId, String fileName, long fileSize,
            String fileMime, String sha256Hex, Source src) {
        return offer(aId, fileName, fileSize, fileMime, sha256Hex, src, null, 1, 1, fileSize);
    }

    /** Çoklu göndermede demetin bir parçası olarak. */
    public synchronized String offer(String aId, String fileName, long fileSize,
            String fileMime, String sha256Hex, Source src,
            String aBatch, int aIndex, int aCount, long aTotalBytes) {
        // The checks run in this order, so a busy engine answers BUSY even for an empty or
        // disallowed file. A null return means the OFFER was sent.
        if (busy()) return "BUSY";
        if (fileSize <= 0) return "EMPTY";
        if (fileSize > FileTypes.MAX_BYTES) return "TOO_LARGE";
        if (!FileTypes.allowed(fileMime)) return "TYPE_NOT_ALLOWED";
        // reset runs before the send, so the OFFER carries the sanitized name and normalized batch
        // fields. Example: aIndex 0 with aCount 0 goes out as 1 of 1.
        reset(Direction.OUT, aId, displayName(fileName), fileSize, fileMime, sha256Hex,
                aBatch, aIndex, aCount, aTotalBytes);
        source = src;
        phase = Phase.OFFERED;
        if (!link.send(FileEnvelope.offer(id, size, sha256, mime, name,
                batch, index, count, totalBytes))) {
            finish(Phase.FAILED, "SEND_FAILED");
            return "SEND_FAILED";
        }
        notifyChanged();
        return null;
    }

    /** Pencere dolana kadar yığın yollar; veri bitip hepsi onaylanınca DONE gönderir. */
    private void pump() {
        try {
            byte[] buf = new byte[CHUNK];
            // The window rule allows at most WINDOW unacknowledged chunks. Example: right after
            // accepting offset 0, ackedSeq is -1 and nextSeq is 0, so chunks 0 to 3 are sent; the
            // loop stops at nextSeq 4 because 4 - (-1) - 1 = 4 is not below WINDOW.
            while (!eof && nextSeq - ackedSeq - 1 < WINDOW) {
                int n = readFully(in, buf);
                // readFully returns less than CHUNK only at the end of the stream. A short last
                // chunk is sent normally, and the next call, which reads 0 bytes, sets eof; a size
                // that is a multiple of CHUNK ends the same way.
                if (n <= 0) { eof = true; break; }
                if (!link.send(FileEnvelope.chunk(id, nextSeq, buf, 0, n))) {
                    abortOut("SEND_FAILED");
                    return;
                }
                nextSeq++;
            }
            // Veri bitti ve her yığın onaylandı: bitir.
            if (eof && ackedSeq == nextSeq - 1 && phase == Phase.TRANSFERRING) {
                // DONE goes out only after every sent chunk has been acknowledged. Because the
                // phase then leaves TRANSFERRING, later pump calls cannot send DONE again while
                // the engine waits for RESULT.
                phase = Phase.FINISHING;
                if (!link.send(FileEnvelope.done(id))) abortOut("SEND_FAILED");
            }
        } catch (IOException e) {
            abortOut("SOURCE_READ");
        }
    }

    private void abortOut(String why) {
        closeIn();
        link.send(FileEnvelope.abort(id, why));
        finish(Phase.FAILED, why);
    }

    /** Teklifi kabul et, bir yere bağla. Yarım kalmışsa kaldığı noktadan sürer. */
    public synchronized String accept(String aId, Sink newSink) {
        // Only a pending incoming offer with the same id can be accepted; a null aId throws here.
        if (phase != Phase.PENDING_ACCEPT || dir != Direction.IN || !aId.equals(id)) {
            return "NO_PENDING_OFFER";
        }
        long off;
        try {
            sink = newSink;
            digest = sha256();
            // off is clamped to 0..size and then rounded down to a whole chunk. Example: with size
            // 40000 and 40000 bytes stored, 40000 % 16384 = 7232 leaves off at 32768, so only the
            // last chunk is requested again. With size 32768 fully stored, off stays at 32768 ≥
            // size; because 32768 % 16384 is 0, off becomes 16384.
            off = Math.max(0, Math.min(newSink.existing(), size));
            // Kırıntının sonu yarım bir yığın olabilir; son TAM yığından başlatılır.
            off -= off % CHUNK;
            // Dosyanın tamamı zaten varsa son yığın yeniden istenir.
            if (off >= size) off = Math.max(0, size - (size % CHUNK == 0 ? CHUNK : size % CHUNK));
            // Önekin özeti ve türü aynı okumada kurulur.
            if (off > 0) {
                // The stored prefix is hashed and sniffed from disk because those bytes will not
                // arrive again. If the prefix is missing or shorter than off, the transfer falls
                // back to offset 0 and the whole file is fetched.
                if (!rebuildFromExisting(newSink, off)) off = 0;
            }
            // The sink keeps only the first off bytes, which drops the partial chunk cut off
            // above.
            out = newSink.open(off);
        } catch (IOException e) {
            String why = e instanceof NoSpaceException ? "NO_SPACE" : "STORAGE";
            // Yer yetmediğinde yarım dosya silinmez.
            if (newSink != null && !(e instanceof NoSpaceException)) newSink.discard();
            sink = null;
            link.send(FileEnvelope.reject(id, why));
            finish(Phase.FAILED, why);
            return why;
        }
        // Önekin türü teklifle uyuşmuyorsa aktarım kesilir.
        if (off > 0 && !typeChecked) {
            // Reached only when a resumed prefix does not match the offered mime; failIn discards
            // the partial file and sends ABORT.
            failIn("TYPE_MISMATCH");
            return "TYPE_MISMATCH";
        }
        // Baştan başlanıyorsa özet ve tür denetimi sıfırlanır.
        if (off == 0) { digest = sha256(); typeChecked = false; }
        // Chunks are numbered from the start of the file. Example: resuming at 32768 expects
        // sequence 2 next and counts 32768 bytes as already transferred.
        expectedSeq = off / CHUNK;
        bytes = off;
        resumedFrom = off;
        phase = Phase.TRANSFERRING;
        if (!link.send(FileEnvelope.accept(id, off))) {
            failIn("SEND_FAILED");
            return "SEND_FAILED";
        }
        notifyChanged();
        return null;
    }

    /**
     * Önceki denemeden kalan ilk {@code off} baytı okuyup özete ekler ve türünü denetler;
     * kırıntı yoksa ya da yetersizse false döner.
     */
    private boolean rebuildFromExisting(Sink target, long off) throws IOException {
        InputStream prev = target.readExisting();
        if (prev == null) return false;
        try {
            byte[] b = new byte[64 * 1024];
            long left = off;
            boolean first = true;
            while (left > 0) {
                // Each read is capped at the remaining count, so exactly off bytes are hashed and
                // nothing past the resume point.
                int n = prev.read(b, 0, (int) Math.min(b.length, left));
                if (n <= 0) return false; // kırıntı kısa; baştan başlanır
                if (first) {
                    // Only the first read is sniffed. Since off is at least one CHUNK, it asks for
                    // far more than the 12 bytes sniff needs.
                    typeChecked = FileTypes.consistent(mime, FileTypes.sniff(b, n));
                    first = false;
                }
                digest.update(b, 0, n);
                left -= n;
            }
            return true;
        } finally {
            prev.close();
        }
    }

    /** Bekleyen teklifi reddet. */
    public synchronized boolean reject(String aId, String why) {
        // PENDING_ACCEPT is set only by onOffer, so this always refuses an incoming offer.
        if (phase != Phase.PENDING_ACCEPT || !aId.equals(id)) return false;
        link.send(FileEnvelope.reject(id, why == null ? "DECLINED" : why));
        finish(Phase.REJECTED, why == null ? "DECLINED" : why);
        return true;
    }

    /** Gelen aktarımı keser: çıktıyı kapatır, yarım dosyayı siler, karşıya ABORT yollar. */
    private void failIn(String why) {
        if (out != null) {
            try { out.close(); } catch (IOException ignored) { }
            out = null;
        }
        if (sink != null) {
            sink.discard();
            sink = null;
        }
        link.send(FileEnvelope.abort(id, why));
        finish(Phase.FAILED, why);
    }

    public synchronized void cancel() {
        if (!busy()) return;
        if (dir == Direction.IN) {
            // An offer not yet accepted is answered with REJECT and ends REJECTED, not CANCELLED.
            if (phase == Phase.PENDING_ACCEPT) { reject(id, "DECLINED"); return; }
            if (out != null) { try { out.close(); } catch (IOException ignored) { } out = null; }
            if (sink != null) { sink.discard(); sink = null; }
        } else {
            closeIn();
        }
        link.send(FileEnvelope.abort(id, "CANCELLED"));
        finish(Phase.CANCELLED, "CANCELLED");
    }

    /** Oturum kapandı: yarım iş temizlenir. */
    public synchronized void onSessionClosed() {
        // Unlike cancel, nothing is sent to the peer. The sink also gets interrupted rather than
        // discard, so it may keep the partial file for a later accept.
        if (!busy()) return;
        if (out != null) { try { out.close(); } catch (IOException ignored) { } out = null; }
        if (sink != null) { sink.interrupted(); sink = null; }
        closeIn();
        finish(Phase.FAILED, "SESSION_CLOSED");
    }

    /**
     * Gelen iletiyi işler. Çözülemeyen iletide, dosya zarfına benziyorsa true döner;
     * çözülen zarflarda hep true.
     */
    public synchronized boolean onMessage(byte[] body) {
        // For a body that does not parse, the result of looksLike is returned; false means the
        // body is not treated as a file message at all.
        FileEnvelope e = FileEnvelope.parse(body);
        if (e == null) return FileEnvelope.looksLike(body);

        switch (e.kind) {
            case OFFER -> onOffer(e);
            case ACCEPT -> {
                if (dir != Direction.OUT || phase != Phase.OFFERED || !e.id.equals(id)) return true;
                onAccepted(e.offset);
            }
            case REJECT -> {
                if (dir != Direction.OUT || phase != Phase.OFFERED || !e.id.equals(id)) return true;
                finish(Phase.REJECTED, e.reason);
            }
            case ACK -> {
                if (dir != Direction.OUT || (phase != Phase.TRANSFERRING && phase != Phase.FINISHING)
                        || !e.id.equals(id)) return true;
                // Acknowledgements must come one at a time, in order, and only for chunks already
                // sent. A repeated, skipped or future number aborts with SEQUENCE.
                if (e.seq != ackedSeq + 1 || e.seq >= nextSeq) { abortOut("SEQUENCE"); return true; }
                ackedSeq = e.seq;
                // Progress assumes each acknowledged chunk was full and is capped at size.
                // Example: with size 40000 and chunk 2 acknowledged, min(40000, 3 * 16384 = 49152)
                // gives 40000.
                bytes = Math.min(size, (ackedSeq + 1) * CHUNK);
                // Each acknowledgement frees one window slot, so pump sends at most one more chunk
                // here, or DONE once everything is acknowledged.
                pump();
                notifyChanged();
            }
            case RESULT -> {
                if (dir != Direction.OUT || phase != Phase.FINISHING || !e.id.equals(id)) return true;
                // Artık elimizde tutacak dosya yok.
                closeIn();
                if (e.ok) bytes = size;
                finish(e.ok ? Phase.DONE : Phase.FAILED, e.ok ? null : e.reason);
            }
            case CHUNK -> onChunk(e);
            case DONE -> onDone(e);
            case ABORT -> {
                // An ABORT is accepted in any active phase and in either direction as long as the
                // id matches. Local resources are released, and nothing is sent back.
                if (!busy() || !e.id.equals(id)) return true;
                if (out != null) { try { out.close(); } catch (IOException ignored) { } out = null; }
                if (sink != null) { sink.discard(); sink = null; }
                closeIn();
                // The prefix keeps the peer's codes apart from local ones. Example: a peer reason
                // SEQUENCE ends here as PEER_SEQUENCE.
                finish(Phase.FAILED, "PEER_" + e.reason);
            }
        }
        return true;
    }

    private void onAccepted(long offset) {
        // The receiver must request a whole-chunk offset inside the file. Example: with size
        // 40000, offsets 0, 16384 and 32768 pass, while 100 and 49152 abort with BAD_OFFSET.
        if (offset < 0 || offset % CHUNK != 0 || offset >= size) {
            abortOut("BAD_OFFSET");
            return;
        }
        try {
            in = source.open();
            // Kabul edilen ötelemeye kadar kaynak atlanır.
            long left = offset;
            while (left > 0) {
                long n = in.skip(left);
                // skip may return 0 before the end of the stream, so one read decides: -1 means
                // the source is shorter than the offset, otherwise that byte counts as skipped.
                if (n <= 0) {
                    if (in.read() < 0) throw new IOException("kaynak kısa");
                    n = 1;
                }
                left -= n;
            }
        } catch (IOException e) {
            abortOut("SOURCE_READ");
            return;
        }
        // Sending resumes at the chunk index, with ackedSeq one below it so that nothing counts as
        // in flight. Example: offset 32768 gives nextSeq 2 and ackedSeq 1.
        nextSeq = offset / CHUNK;
        ackedSeq = nextSeq - 1;
        bytes = offset;
        resumedFrom = offset;
        eof = false;
        phase = Phase.TRANSFERRING;
        pump();
        notifyChanged();
    }

    private void onOffer(FileEnvelope e) {
        if (busy()) {
            link.send(FileEnvelope.reject(e.id, "BUSY"));
            return;
        }
        // These are the same limits, in the same order, as in offer. A refused offer leaves state
        // and phase untouched and does not notify the listener.
        String why = e.size <= 0 ? "EMPTY" : e.size > FileTypes.MAX_BYTES ? "TOO_LARGE"
                : !FileTypes.allowed(e.mime) ? "TYPE_NOT_ALLOWED" : null;
        if (why != null) {
            link.send(FileEnvelope.reject(e.id, why));
            return;
        }
        reset(Direction.IN, e.id, displayName(e.name), e.size, e.mime, e.sha256,
                e.batch, e.index, e.count, e.totalBytes);
        phase = Phase.PENDING_ACCEPT;
        notifyChanged();
    }

    private void onChunk(FileEnvelope e) {
        if (dir != Direction.IN || phase != Phase.TRANSFERRING || !e.id.equals(id)) return;
        // Sıra numarası kesin sırayla ilerlemeli.
        if (e.seq != expectedSeq) { failIn("SEQUENCE"); return; }
        if (bytes + e.data.length > size) { failIn("TOO_LONG"); return; }
        // İlk baytların türü teklifle uyuşmazsa yazmadan bırakır.
        if (!typeChecked) {
            // In a fresh transfer, the first chunk is sniffed here; a resumed transfer already
            // checked its prefix in accept.
            if (!FileTypes.consistent(mime, FileTypes.sniff(e.data, e.data.length))) {
                failIn("TYPE_MISMATCH");
                return;
            }
            typeChecked = true;
        }
        try {
            // The steps run as write, hash, count, acknowledge, so an ACK goes out only after the
            // bytes are in both the sink and the digest.
            out.write(e.data);
        } catch (IOException ex) {
            failIn("STORAGE");
            return;
        }
        digest.update(e.data);
        bytes += e.data.length;
        expectedSeq++;
        if (!link.send(FileEnvelope.ack(id, e.seq))) { failIn("SEND_FAILED"); return; }
        notifyChanged();
    }

    private void onDone(FileEnvelope e) {
        if (dir != Direction.IN || phase != Phase.TRANSFERRING || !e.id.equals(id)) return;
        String got = hex(digest.digest());
        try {
            out.close();
        } catch (IOException e2) {
            failIn("STORAGE");
            return;
        }
        out = null;
        // Both the byte count and the hash must match the offer. On a mismatch the file is
        // discarded and the sender gets a failed RESULT instead of an ABORT.
        if (bytes != size || !got.equals(sha256)) {
            sink.discard();
            sink = null;
            link.send(FileEnvelope.resultFail(id, "INTEGRITY"));
            finish(Phase.FAILED, "INTEGRITY");
            return;
        }
        try {
            sink.commit();
        } catch (IOException ex) {
            sink.discard();
            sink = null;
            link.send(FileEnvelope.resultFail(id, "STORAGE"));
            finish(Phase.FAILED, "STORAGE");
            return;
        }
        sink = null;
        link.send(FileEnvelope.resultOk(id));
        finish(Phase.DONE, null);
    }

    // ---------------- iç ----------------

    private void reset(Direction d, String aId, String n, long s, String m, String h,
            String aBatch, int aIndex, int aCount, long aTotal) {
        dir = d; id = aId; name = n; size = s; mime = m; sha256 = h; bytes = 0; reason = null;
        // index is at least 1, count at least index, and totalBytes at least this file's size.
        // Example: aIndex 3 with aCount 2 stores count 3.
        batch = aBatch; index = Math.max(1, aIndex); count = Math.max(index, aCount);
        totalBytes = Math.max(s, aTotal); resumedFrom = 0;
        source = null; in = null; sink = null; out = null; digest = null; typeChecked = false;
    }

    private void finish(Phase p, String why) {
        // finish does not release streams or sinks, so callers do that first. dir, id and name are
        // kept, so the final status still describes the finished transfer.
        phase = p;
        reason = why;
        source = null;
        notifyChanged();
    }

    private void closeIn() {
        if (in != null) {
            try { in.close(); } catch (IOException ignored) { }
            in = null;
        }
    }

    private void notifyChanged() {
        if (listener == null) return;
        try {
            listener.changed(status());
        } catch (RuntimeException ignored) {
            // Dinleyicideki hata transferi bozmamalı.
        }
    }

    /** Tampon dolana ya da akış bitene kadar okur; okunan bayt sayısını döner. */
    private static int readFully(InputStream s, byte[] buf) throws IOException {
        // The loop is needed because read may return fewer bytes than asked. Only -1 ends it
        // early, so a result below buf.length always means the end of the stream.
        int off = 0;
        while (off < buf.length) {
            int n = s.read(buf, off, buf.length - off);
            if (n < 0) break;
            off += n;
        }
        return off;
    }

    static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // her JDK'da var
        }
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }
}
