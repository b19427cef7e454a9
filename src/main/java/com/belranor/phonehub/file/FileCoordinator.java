/*
 * Joins the transfer engine and the send queue over the sessions of a link. Each established
 * session gets its own FileTransferEngine on that session's link, and messages of any other
 * generation are dropped. The queue head is offered when the engine is free (its SHA-256 is read
 * through Platform.open first when the item has none, on the platform's worker), FileQueue.onResult
 * is applied when that outgoing transfer ends, and the queue is saved after every change so it
 * survives a new session and a restart. An incoming offer goes to the user, or resumes at once
 * when a part of the same content was received before; accepted bytes go into Platform.sinkFor.
 */
package com.belranor.phonehub.file;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.List;

/**
 * Dosya kanalının koordinatörü: oturum başına bir {@link FileTransferEngine}, kalıcı
 * {@link FileQueue} ve platform köprüsü ({@link Platform}).
 */
public final class FileCoordinator {

    /** Platformun sağladıkları (Android'de PhoneLinkFiles). */
    public interface Platform {
        /** Kuyruktaki öğenin ({@code ref}) baytlarını açar. */
        InputStream open(String ref) throws IOException;

        /** Gelen dosyanın yazılacağı yer; aynı sha/size aynı parçaya yazar. */
        FileTransferEngine.Sink sinkFor(String sha, long size, String name, String mime);

        /** Bu içeriğin önceki bir denemeden kalan parçası var mı? */
        boolean hasPartial(String sha, long size);

        void save(String key, String value);

        String load(String key);

        /** Duvar saati (ms); koordinatör kendisi zamanlayıcı kurmaz. */
        long now();

        /** İşi çağıranın iş parçacığı dışında, sırayla çalıştırır. */
        void execute(Runnable r);

        /** Gelen teklif kullanıcı onayını bekliyor. */
        void needsUser(FileTransferEngine.Status s);

        /** Geçerli oturumun motorundaki her durum değişikliği. */
        void changed(FileTransferEngine.Status s);
    }

    private static final String KUYRUK_ANAHTARI = "queue";

    private final Platform p;
    private final FileQueue kuyruk;
    private final SecureRandom rng = new SecureRandom();

    /**
     * The last established session. It is kept after its end, so status() still tells how its
     * last transfer ended.
     */
    private Oturum oturum;
    /**
     * The transfer id and item of the head's offer in flight. Matching by id ignores a repeated
     * end report of an earlier transfer, and while it is set no other offer is made.
     */
    private String gidenId;
    private FileQueue.Item gidenOge;

    public FileCoordinator(Platform p) {
        this.p = p;
        this.kuyruk = FileQueue.parse(p.load(KUYRUK_ANAHTARI));
    }

    /** Bir oturumun motoru ve nesli. */
    private final class Oturum implements FileTransferEngine.Listener {
        final long gen;
        final FileTransferEngine engine;
        volatile boolean acik = true;

        Oturum(long gen, FileTransferEngine.Link link) {
            this.gen = gen;
            this.engine = new FileTransferEngine(link, this);
        }

        @Override
        public void changed(FileTransferEngine.Status s) {
            degisti(this, s);
        }
    }

    /* ===================== Oturum ===================== */

    public void onEstablished(long gen, FileTransferEngine.Link link) {
        Oturum eski;
        synchronized (this) {
            eski = oturum;
        }
        // A session the client replaces itself is never reported closed, so the old engine ends
        // here: its part file is kept and its outgoing head waits for this session.
        if (eski != null && eski.acik) {
            eski.acik = false;
            eski.engine.onSessionClosed();
        }
        synchronized (this) {
            oturum = new Oturum(gen, link);
        }
        sirayaAl();
    }

    /** @return ileti dosya kanalınınsa true (başka nesildense düşürülür ama yine üstlenilir). */
    public boolean onAppMessage(byte[] payload, long gen) {
        Oturum o = simdiki();
        if (o == null || o.gen != gen || !o.acik) return FileEnvelope.looksLike(payload);
        return o.engine.onMessage(payload);
    }

    public void onSessionClosed(long gen) {
        Oturum o = simdiki();
        if (o == null || o.gen != gen || !o.acik) return;
        o.acik = false;
        o.engine.onSessionClosed();
    }

    /* ===================== UI ===================== */

    public void add(List<FileQueue.Item> items) {
        synchronized (this) {
            kuyruk.addAll(items, rng);
            kaydet();
        }
        sirayaAl();
    }

    /** @return hata kodu ya da kabulde null. */
    public String accept(String id) {
        Oturum o = simdiki();
        if (o == null) return "NO_PENDING_OFFER";
        FileTransferEngine.Status s = o.engine.status();
        return o.engine.accept(id, p.sinkFor(o.engine.currentSha256(), s.size, s.name, s.mime));
    }

    public boolean reject(String id, String reason) {
        Oturum o = simdiki();
        return o != null && o.engine.reject(id, reason);
    }

    /**
     * An incoming transfer is cancelled alone. Otherwise sending is given up: an outgoing
     * transfer clears the queue through onResult(CANCELLED), and a queue still waiting for its
     * turn or for a session is cleared here.
     */
    public void cancel() {
        Oturum o = simdiki();
        FileTransferEngine.Status s = o == null ? null : o.engine.status();
        if (o != null) o.engine.cancel();
        if (s == null || s.direction != FileTransferEngine.Direction.IN || !aktif(s.phase)) {
            synchronized (this) {
                kuyruk.clear();
                kaydet();
            }
        }
    }

    /** Geçerli (ya da son) oturumun aktarım durumu; hiç oturum olmadıysa null. */
    public FileTransferEngine.Status status() {
        Oturum o = simdiki();
        return o == null ? null : o.engine.status();
    }

    /** Kuyruktaki öğe sayısı (gönderilmekte olan baş dahil). */
    public int queued() {
        return kuyruk.items().size();
    }

    /* ===================== Motor dinleyicisi ===================== */

    /**
     * Runs on the engine's calling thread with the engine locked, so it never calls the engine
     * while holding this coordinator's lock, and heavier work goes through Platform.execute.
     */
    private void degisti(Oturum o, FileTransferEngine.Status s) {
        boolean bitti = s.phase != FileTransferEngine.Phase.IDLE && !aktif(s.phase);
        if (s.direction == FileTransferEngine.Direction.OUT && bitti) gonderimBitti(s);
        // Bir önceki oturumun motoru artık yalnız kuyruk sonucunu etkileyebilir.
        if (o != simdiki()) return;
        p.changed(s);
        if (s.direction != FileTransferEngine.Direction.IN) return;
        if (s.phase == FileTransferEngine.Phase.PENDING_ACCEPT) {
            String sha = o.engine.currentSha256();
            if (!p.hasPartial(sha, s.size)) {
                p.needsUser(s);
                return;
            }
            // A part exists only for content the user accepted before, so the re-offer after a
            // cut resumes without asking again; the stored prefix is hashed off this thread.
            p.execute(() -> o.engine.accept(s.id, p.sinkFor(sha, s.size, s.name, s.mime)));
        } else if (bitti) {
            // The engine carries one transfer at a time; the queue's turn comes after this one.
            sirayaAl();
        }
    }

    private void gonderimBitti(FileTransferEngine.Status s) {
        FileQueue.Item bas;
        synchronized (this) {
            if (gidenId == null || !gidenId.equals(s.id)) return;
            bas = gidenOge;
            gidenId = null;
            gidenOge = null;
        }
        sonucUygula(bas, s.phase, s.reason);
    }

    /* ===================== Kuyruk ===================== */

    private void sirayaAl() {
        p.execute(this::siradakiniGonder);
    }

    /** Platformun işçisinde: kuyruk başını, gerekirse özetini çıkarıp, teklif eder. */
    private void siradakiniGonder() {
        FileQueue.Item bas;
        synchronized (this) {
            if (gidenId != null || oturum == null || !oturum.acik) return;
            bas = kuyruk.head();
        }
        if (bas == null) return;
        if (bas.sha256 == null) {
            try (InputStream in = p.open(bas.ref)) {
                bas.sha256 = ozet(in);
            } catch (IOException | RuntimeException e) {
                sonucUygula(bas, FileTransferEngine.Phase.FAILED, "SOURCE_READ");
                return;
            }
        }
        Oturum o;
        String id;
        String batch;
        int index, count;
        long total;
        synchronized (this) {
            // The session or the queue may have changed while the file was hashed.
            o = oturum;
            if (gidenId != null || o == null || !o.acik || kuyruk.head() != bas) return;
            kaydet(); // özet de saklanır; yeniden açılışta tekrar okunmaz
            id = gidenId = FileTransferEngine.newId(rng);
            gidenOge = bas;
            batch = kuyruk.batch();
            index = kuyruk.index();
            count = kuyruk.count();
            total = kuyruk.totalBytes();
        }
        String hata = o.engine.offer(id, bas.name, bas.size, bas.mime, bas.sha256,
                () -> p.open(bas.ref), batch, index, count, total);
        // SEND_FAILED has already ended the transfer, and the listener applied its result.
        if (hata == null || "SEND_FAILED".equals(hata)) return;
        synchronized (this) {
            if (id.equals(gidenId)) {
                gidenId = null;
                gidenOge = null;
            }
        }
        // BUSY: motor gelen bir aktarımla meşgul; onun sonu sırayı yeniden başlatır.
        if (!"BUSY".equals(hata)) sonucUygula(bas, FileTransferEngine.Phase.FAILED, hata);
    }

    /** Baştaki öğenin sonucunu kuyruğa uygular, saklar; sıradaki varsa onu başlatır. */
    private void sonucUygula(FileQueue.Item bas, FileTransferEngine.Phase phase, String reason) {
        FileQueue.Next n;
        synchronized (this) {
            if (kuyruk.head() != bas) return; // kuyruk bu arada temizlendi
            n = kuyruk.onResult(phase, reason);
            kaydet();
        }
        if (n == FileQueue.Next.NEXT) sirayaAl();
    }

    private synchronized Oturum simdiki() {
        return oturum;
    }

    private void kaydet() {
        p.save(KUYRUK_ANAHTARI, kuyruk.serialize());
    }

    private static boolean aktif(FileTransferEngine.Phase ph) {
        return ph == FileTransferEngine.Phase.OFFERED || ph == FileTransferEngine.Phase.TRANSFERRING
                || ph == FileTransferEngine.Phase.FINISHING
                || ph == FileTransferEngine.Phase.PENDING_ACCEPT;
    }

    private static String ozet(InputStream in) throws IOException {
        MessageDigest d = FileTransferEngine.sha256();
        byte[] b = new byte[64 * 1024];
        for (int n; (n = in.read(b)) > 0; ) d.update(b, 0, n);
        return FileTransferEngine.hex(d.digest());
    }
}
