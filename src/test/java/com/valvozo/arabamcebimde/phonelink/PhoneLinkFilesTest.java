/*
 * Tests file transfer between the page, the PhoneLinkFiles coordinator and a car simulated
 * in-process by its own FileTransferEngine, without a network. The Kaynak provider and the shadow
 * content resolver serve the documents the picker returns. Each Car wires two single-thread
 * executors so messages reach each side in order, tagged with a session generation. yenidenBaslat
 * clears the coordinator's static field to act like a process restart. Tests cover the outgoing
 * queue, incoming offers with accept, reject and cancel, resuming a half-received file in a new
 * session, saving to Downloads, and dropping file messages from an older generation.
 */
package com.valvozo.arabamcebimde.phonelink;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.belranor.phonehub.file.FileEnvelope;
import com.belranor.phonehub.file.FileTransferEngine;
import com.belranor.phonehub.file.FileTransferEngine.Phase;
import com.valvozo.arabamcebimde.MainActivity;
import com.valvozo.arabamcebimde.host.Page;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PhoneLinkFilesTest {

    /** Seçicinin döndürdüğü belgelerin türü ve boyutu; içerikleri {@link #belge} kaydeder. */
    public static final class Kaynak extends ContentProvider {
        /**
         * Size per last path segment, filled by belge; query falls back to 1000 for names not
         * recorded.
         */
        static final Map<String, Integer> BOYUT = new ConcurrentHashMap<>();

        @Override public boolean onCreate() { return true; }

        @Override public String getType(Uri u) {
            // Only the last segment decides: a name ending in .pdf is application/pdf and anything
            // else is text/plain, which the page refuses with TYPE_NOT_ALLOWED.
            return u.getLastPathSegment().endsWith(".pdf") ? "application/pdf" : "text/plain";
        }

        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // The row fills the requested projection in order with name and size, so callers must
            // ask for exactly two columns or MatrixCursor rejects the row.
            MatrixCursor c = new MatrixCursor(p);
            c.addRow(new Object[]{u.getLastPathSegment(), BOYUT.getOrDefault(u.getLastPathSegment(), 1000)});
            return c;
        }

        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Oturumun öbür ucundaki araç: kendi FileTransferEngine'i, iki yönde sıralı teslim. */
    final class Car implements FileTransferEngine.Listener {
        final long gen;
        final ExecutorService toCar = Executors.newSingleThreadExecutor();
        final ExecutorService toPhone = Executors.newSingleThreadExecutor();
        final List<byte[]> alinan = Collections.synchronizedList(new ArrayList<>());
        final FileTransferEngine e;
        final boolean kabul;
        volatile boolean acik = true, kes;

        Car(long gen, boolean kabul) {
            this.gen = gen;
            this.kabul = kabul;
            // The engine's outgoing sender: each payload is parsed, then posted on toPhone to
            // PhoneLinkFiles.onAppMessage with this car's generation.
            e = new FileTransferEngine(p -> {
                FileEnvelope f = FileEnvelope.parse(p);
                // When the car is closed, the send reports failure. With kes set, chunks after the
                // first (seq above 0) are swallowed but reported as sent, so the phone receives
                // exactly one CHUNK of data and the transfer stalls there.
                if (!acik || kes && f.kind == FileEnvelope.Kind.CHUNK && f.seq > 0) return acik;
                toPhone.execute(() -> PhoneLinkFiles.onAppMessage(p, gen));
                return true;
            }, this);
            // Registered for tearDown before anything is sent.
            arabalar.add(this);
            // Announces the session to the coordinator. The sender it receives forwards payloads
            // on toCar to this engine and fails once the car is closed.
            PhoneLinkFiles.onEstablished(ctx, gen, p -> {
                if (!acik) return false;
                toCar.execute(() -> e.onMessage(p));
                return true;
            });
        }

        @Override public void changed(FileTransferEngine.Status s) {
            // Only a car built with kabul true answers, and only when an offer reaches
            // PENDING_ACCEPT.
            if (s.phase != Phase.PENDING_ACCEPT || !kabul) return;
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // Accepted on toCar so engine calls stay on the car's thread. open ignores the offset
            // and returns the same buffer, and each commit stores one complete file in alinan.
            toCar.execute(() -> e.accept(s.id, new FileTransferEngine.Sink() {
                @Override public OutputStream open(long offset) { return b; }
                @Override public void commit() { alinan.add(b.toByteArray()); }
                @Override public void discard() { }
            }));
        }

        String teklif(String ad, byte[] d) {
            String id = FileTransferEngine.newId(new SecureRandom());
            // offer returns null on success. The file is announced as a PDF with the SHA-256 of
            // its bytes and is read through a fresh stream on demand.
            assertNull(e.offer(id, ad, d.length, "application/pdf", sha(d), () -> new ByteArrayInputStream(d)));
            return id;
        }

        void kapat() {
            // Cleared first so that sends racing the close fail; then both the coordinator and the
            // car's engine learn the session ended.
            acik = false;
            PhoneLinkFiles.onSessionClosed(gen);
            e.onSessionClosed();
        }
    }

    /**
     * Every Car built in a test, so tearDown can stop their executors.
     */
    private final List<Car> arabalar = new ArrayList<>();
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // Registers Kaynak under authority "src", matching the URIs uri builds.
        Robolectric.setupContentProvider(Kaynak.class, "src");
        yenidenBaslat();
    }

    @After
    public void tearDown() {
        for (Car c : arabalar) { c.toCar.shutdownNow(); c.toPhone.shutdownNow(); }
    }

    /** Süreç yeniden başlamış gibi: paylaşılan koordinatör bir sonraki çağrıda yeniden kurulur. */
    private static void yenidenBaslat() throws Exception {
        // Sets the static field coord to null by reflection, so the next PhoneLinkFiles call
        // builds a new instance. Queued files survive this, as the queue test shows after its
        // restart.
        java.lang.reflect.Field f = PhoneLinkFiles.class.getDeclaredField("coord");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Okunabilir bir belge; kaydedilmeyen ad açılamaz (sağlayıcı dosya vermez). */
    private Uri belge(String ad, byte[] d) {
        // Records the size for query and serves the bytes through the shadow resolver under the
        // same URI.
        Kaynak.BOYUT.put(ad, d.length);
        shadowOf(ctx.getContentResolver()).registerInputStreamSupplier(uri(ad), () -> new ByteArrayInputStream(d));
        return uri(ad);
    }

    private static Uri uri(String ad) {
        return Uri.parse("content://src/" + ad);
    }

    private static byte[] pdf(int n, long tohum) {
        byte[] b = new byte[n];
        // Seeded, so each tohum gives the same bytes. The first 9 bytes are then overwritten with
        // a PDF header, so n must be at least 9.
        new Random(tohum).nextBytes(b);
        System.arraycopy("%PDF-1.4\n".getBytes(), 0, b, 0, 9);
        return b;
    }

    private static String sha(byte[] d) {
        try {
            // Formatted with the engine's own hex so the value compares with the hash the engine
            // computes.
            return FileTransferEngine.hex(MessageDigest.getInstance("SHA-256").digest(d));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void bekle(BooleanSupplier kosul) throws InterruptedException {
        // 10 s deadline; the main looper is idled each round so work posted to it runs.
        long son = System.currentTimeMillis() + 10_000;
        while (!kosul.getAsBoolean()) {
            if (System.currentTimeMillis() > son) fail("zaman aşımı");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private ByteArrayOutputStream indirmeKaydi() {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Captures what the app writes to the Downloads item with id 1, where these tests expect
        // the received file.
        shadowOf(ctx.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), o);
        return o;
    }

    private FileTransferEngine.Status durum() {
        return PhoneLinkFiles.status(ctx);
    }

    private static JSONObject sayfa(MainActivity a, String yontem, String id) throws Exception {
        // A given id is sent as {"id": id}; null sends no options.
        JSONObject r = Page.call(a, yontem, id == null ? null : new JSONObject().put("id", id));
        assertTrue(r.toString(), r.getBoolean("success"));
        return r.getJSONObject("data");
    }

    /** Sayfa sendFile der, açılan seçici {@code secim} ile döner. */
    private static JSONObject sec(MainActivity a, Intent secim) throws Exception {
        // sendFile opens the document picker asynchronously. The test waits for the
        // ACTION_OPEN_DOCUMENT request, answers it with secim and awaits the page's reply.
        String cb = Page.post(a, "sendFile", null);
        ShadowActivity s = shadowOf(a);
        ShadowActivity.IntentForResult[] p = {null};
        bekle(() -> (p[0] = s.getNextStartedActivityForResult()) != null);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, p[0].intent.getAction());
        s.receiveResult(p[0].intent, Activity.RESULT_OK, secim);
        JSONObject r = Page.await(cb);
        assertTrue(r.toString(), r.getBoolean("success"));
        return r.getJSONObject("data");
    }

    private static String ozet(JSONObject t, String... alan) {
        StringBuilder b = new StringBuilder();
        // Joins the keys' values with single spaces, and a missing key shows as null. For example,
        // active false and queued 2 give "false 2".
        for (String k : alan) b.append(t.opt(k)).append(' ');
        return b.toString().trim();
    }

    @Test
    public void sayfaninSectigiDosyalarKuyruktanAracaGiderYasakTurReddedilir() throws Exception {
        MainActivity a = Page.launch().get();
        byte[] d1 = pdf(40000, 6), d2 = pdf(3000, 7);
        // A text file is refused before anything is queued.
        assertEquals("TYPE_NOT_ALLOWED", sec(a, new Intent().setData(belge("not.txt", d2))).getString("errorCode"));
        // Two documents in one ClipData are queued in pick order. With no session, getFileTransfer
        // shows inactive with 2 queued.
        ClipData c = ClipData.newRawUri(null, belge("a.pdf", d1));
        c.addItem(new ClipData.Item(belge("b.pdf", d2)));
        Intent secim = new Intent();
        secim.setClipData(c);
        assertTrue(sec(a, secim).getBoolean("ok"));
        assertEquals("false 2", ozet(sayfa(a, "getFileTransfer", null), "active", "queued"));
        // Opening a session drains the queue: the car accepts both, receiving a before b. The
        // final status is OUT DONE for b.pdf, index 2 of 2, none queued.
        Car car = new Car(1, true);
        bekle(() -> car.alinan.size() == 2 && PhoneLinkFiles.queued(ctx) == 0 && durum().phase == Phase.DONE);
        assertArrayEquals(d1, car.alinan.get(0));
        assertArrayEquals(d2, car.alinan.get(1));
        assertEquals("true OUT DONE b.pdf 2 2 0", ozet(sayfa(a, "getFileTransfer", null),
                "active", "direction", "phase", "name", "index", "count", "queued"));
        // After the session closes, a new pick stays queued until cancelFile empties the queue.
        car.kapat();
        assertTrue(sec(a, new Intent().setData(belge("c.pdf", d2))).getBoolean("ok"));
        assertEquals(1, sayfa(a, "getFileTransfer", null).getInt("queued"));
        assertTrue(sayfa(a, "cancelFile", null).getBoolean("ok"));
        assertEquals(0, sayfa(a, "getFileTransfer", null).getInt("queued"));
    }

    @Test
    public void sayfaGelenTeklifiReddederKabulEderVeAktarimiIptalEder() throws Exception {
        MainActivity a = Page.launch().get();
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        Car car = new Car(1, true);
        byte[] d = pdf(40000, 8);
        // An id never offered gets BAD_ID, while x, once rejected, later gets NO_PENDING_OFFER.
        assertEquals("BAD_ID", sayfa(a, "acceptFile", "ABCDEF0123456789").getString("errorCode"));
        String x = car.teklif("x.pdf", d);
        // An incoming offer posts one notification. Rejecting it removes the notification and the
        // car's engine sees REJECTED, and a second reject of the same id fails.
        bekle(() -> shadowOf(nm).size() == 1);
        assertTrue(sayfa(a, "rejectFile", x).getBoolean("ok"));
        assertEquals(0, shadowOf(nm).size());
        bekle(() -> car.e.status().phase == Phase.REJECTED);
        assertFalse(sayfa(a, "rejectFile", x).getBoolean("ok"));
        // From here the car sends only the first chunk, so y stops at CHUNK bytes and can be
        // cancelled mid-transfer; the car then sees reason PEER_CANCELLED.
        car.kes = true;
        String y = car.teklif("y.pdf", d);
        bekle(() -> durum().phase == Phase.PENDING_ACCEPT);
        assertEquals("NO_PENDING_OFFER", sayfa(a, "acceptFile", x).getString("errorCode"));
        assertTrue(sayfa(a, "acceptFile", y).getBoolean("ok"));
        bekle(() -> durum().bytes == FileTransferEngine.CHUNK);
        assertEquals("true IN TRANSFERRING y.pdf " + FileTransferEngine.CHUNK, ozet(sayfa(a, "getFileTransfer", null),
                "active", "direction", "phase", "name", "bytes"));
        assertTrue(sayfa(a, "cancelFile", null).getBoolean("ok"));
        assertEquals(Phase.CANCELLED, durum().phase);
        bekle(() -> "PEER_CANCELLED".equals(car.e.status().reason));
    }

    @Test
    public void kuyrukOturumDegisimleriVeYenidenAcilistanSonraSiraylaGonderilir() throws Exception {
        byte[] a = pdf(40000, 1), b = pdf(3000, 2);
        // With kabul false this car never accepts, so the offer stays pending until the session
        // ends.
        Car car = new Car(1, false);
        // add returns null on success. gone.pdf has no stream, yet it is queued with the other
        // two.
        assertNull(PhoneLinkFiles.add(ctx, List.of(belge("a.pdf", a), uri("gone.pdf"), belge("b.pdf", b))));
        bekle(() -> car.e.status().phase == Phase.PENDING_ACCEPT);
        car.kapat();
        // Closing the session keeps all three entries queued.
        assertEquals(3, PhoneLinkFiles.queued(ctx));
        yenidenBaslat();
        Car car2 = new Car(2, false);
        bekle(() -> car2.e.status().phase == Phase.PENDING_ACCEPT);
        // Only acik is cleared, without onSessionClosed, as when the client replaces the session
        // itself. Opening car3 must still move the transfer to the new session.
        car2.acik = false; // istemci oturumu kendisi değiştirdi: kapanış bildirilmez
        Car car3 = new Car(3, true);
        // car3 receives a and b in order. The final status counts all three entries, index 3 of 3,
        // gone.pdf included.
        bekle(() -> car3.alinan.size() == 2 && PhoneLinkFiles.queued(ctx) == 0);
        assertArrayEquals(a, car3.alinan.get(0));
        assertArrayEquals(b, car3.alinan.get(1));
        bekle(() -> durum().phase == Phase.DONE);
        assertEquals(3, durum().index);
        assertEquals(3, durum().count);
    }

    @Test
    public void aractanGelenTeklifBildirilirKabuldeDownloadCarOSaBozulmadanKaydedilir() throws Exception {
        // Registered before the offer so the saved bytes land in kayit.
        ByteArrayOutputStream kayit = indirmeKaydi();
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        byte[] d = pdf(40000, 3);
        String id = new Car(1, true).teklif("rapor.pdf", d);
        bekle(() -> shadowOf(nm).size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("rapor.pdf"));
        // accept returns null on success and clears the offer's notification.
        assertNull(PhoneLinkFiles.accept(ctx, id));
        assertEquals(0, shadowOf(nm).size());
        bekle(() -> durum().phase == Phase.DONE);
        assertArrayEquals(d, kayit.toByteArray());
        // The insert targets Download/CarOS with the offered name, and the first update sets
        // IS_PENDING to 0.
        ContentValues v = shadowOf(ctx.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Download/CarOS", v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("rapor.pdf", v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(0, (int) shadowOf(ctx.getContentResolver()).getUpdateStatements().get(0)
                .getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    }

    @Test
    public void yarimAlinanDosyaYeniOturumdakiTeklifteParcasindanSurer() throws Exception {
        byte[] d = pdf(40000, 4);
        Car car = new Car(1, true);
        // Only one chunk reaches the phone in the first session.
        car.kes = true;
        String id = car.teklif("harita.pdf", d);
        bekle(() -> durum().phase == Phase.PENDING_ACCEPT);
        assertNull(PhoneLinkFiles.accept(ctx, id));
        bekle(() -> durum().bytes == FileTransferEngine.CHUNK);
        car.kapat();
        // A second session offers the same name and bytes under a new id. It reaches DONE without
        // another accept call, resuming from the CHUNK bytes already held, and the saved file
        // matches in full.
        ByteArrayOutputStream kayit = indirmeKaydi();
        new Car(2, true).teklif("harita.pdf", d);
        bekle(() -> durum().phase == Phase.DONE);
        assertEquals(FileTransferEngine.CHUNK, durum().resumedFrom);
        assertArrayEquals(d, kayit.toByteArray());
    }

    @Test
    public void baskaNeslinDosyaIletisiUstlenilirAmaDusurulurDosyaDisiIletiBirakilir() throws Exception {
        // Generation 1 is closed and generation 2 is open.
        new Car(1, true).kapat();
        new Car(2, true);
        byte[] teklif = FileEnvelope.offer("0123456789abcdef", 100, sha(pdf(100, 5)), "application/pdf", "x.pdf");
        // A file offer tagged with the old generation is still claimed (true) but changes nothing;
        // the same offer under generation 2 becomes pending.
        assertTrue(PhoneLinkFiles.onAppMessage(teklif, 1));
        assertEquals(Phase.IDLE, durum().phase);
        assertTrue(PhoneLinkFiles.onAppMessage(teklif, 2));
        assertEquals(Phase.PENDING_ACCEPT, durum().phase);
        // A message that is not a file message is not claimed, so onAppMessage returns false.
        assertFalse(PhoneLinkFiles.onAppMessage("{\"t\":\"link.ap\",\"v\":1}".getBytes(), 2));
    }
}
