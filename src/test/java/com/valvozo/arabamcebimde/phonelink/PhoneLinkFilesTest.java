package com.valvozo.arabamcebimde.phonelink;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.belranor.phonehub.file.FileEnvelope;
import com.belranor.phonehub.file.FileTransferEngine;
import com.belranor.phonehub.file.FileTransferEngine.Phase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        static final Map<String, Integer> BOYUT = new ConcurrentHashMap<>();

        @Override public boolean onCreate() { return true; }

        @Override public String getType(Uri u) {
            return u.getLastPathSegment().endsWith(".pdf") ? "application/pdf" : "text/plain";
        }

        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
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
        volatile boolean acik = true, kabul = true, kes;

        Car(long gen) {
            this.gen = gen;
            e = new FileTransferEngine(p -> {
                FileEnvelope f = FileEnvelope.parse(p);
                if (!acik || kes && f.kind == FileEnvelope.Kind.CHUNK && f.seq > 0) return acik;
                toPhone.execute(() -> PhoneLinkFiles.onAppMessage(p, gen));
                return true;
            }, this);
            arabalar.add(this);
            PhoneLinkFiles.onEstablished(ctx, gen, p -> {
                if (!acik) return false;
                toCar.execute(() -> e.onMessage(p));
                return true;
            });
        }

        @Override public void changed(FileTransferEngine.Status s) {
            if (s.phase != Phase.PENDING_ACCEPT || !kabul) return;
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            toCar.execute(() -> e.accept(s.id, new FileTransferEngine.Sink() {
                @Override public OutputStream open(long offset) { return b; }
                @Override public void commit() { alinan.add(b.toByteArray()); }
                @Override public void discard() { }
            }));
        }

        String teklif(String ad, byte[] d) {
            String id = FileTransferEngine.newId(new SecureRandom());
            assertNull(e.offer(id, ad, d.length, "application/pdf", sha(d), () -> new ByteArrayInputStream(d)));
            return id;
        }

        void kapat() {
            acik = false;
            PhoneLinkFiles.onSessionClosed(gen);
            e.onSessionClosed();
        }
    }

    private final List<Car> arabalar = new ArrayList<>();
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(Kaynak.class, "src");
        yenidenBaslat();
    }

    @After
    public void tearDown() {
        for (Car c : arabalar) { c.toCar.shutdownNow(); c.toPhone.shutdownNow(); }
    }

    /** Süreç yeniden başlamış gibi: paylaşılan koordinatör bir sonraki çağrıda yeniden kurulur. */
    private static void yenidenBaslat() throws Exception {
        java.lang.reflect.Field f = PhoneLinkFiles.class.getDeclaredField("coord");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Okunabilir bir belge; kaydedilmeyen ad açılamaz (sağlayıcı dosya vermez). */
    private Uri belge(String ad, byte[] d) {
        Kaynak.BOYUT.put(ad, d.length);
        shadowOf(ctx.getContentResolver()).registerInputStreamSupplier(uri(ad), () -> new ByteArrayInputStream(d));
        return uri(ad);
    }

    private static Uri uri(String ad) {
        return Uri.parse("content://src/" + ad);
    }

    private static byte[] pdf(int n, long tohum) {
        byte[] b = new byte[n];
        new Random(tohum).nextBytes(b);
        System.arraycopy("%PDF-1.4\n".getBytes(), 0, b, 0, 9);
        return b;
    }

    private static String sha(byte[] d) {
        try {
            return FileTransferEngine.hex(MessageDigest.getInstance("SHA-256").digest(d));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void bekle(BooleanSupplier kosul) throws InterruptedException {
        long son = System.currentTimeMillis() + 10_000;
        while (!kosul.getAsBoolean()) {
            if (System.currentTimeMillis() > son) fail("zaman aşımı");
            Thread.sleep(10);
        }
    }

    private ByteArrayOutputStream indirmeKaydi() {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        shadowOf(ctx.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), o);
        return o;
    }

    private FileTransferEngine.Status durum() {
        return PhoneLinkFiles.status(ctx);
    }

    @Test
    public void kuyrukOturumDegisimleriVeYenidenAcilistanSonraSiraylaGonderilir() throws Exception {
        byte[] a = pdf(40000, 1), b = pdf(3000, 2);
        Car car = new Car(1);
        car.kabul = false;
        assertNull(PhoneLinkFiles.add(ctx, List.of(belge("a.pdf", a), uri("gone.pdf"), belge("b.pdf", b))));
        bekle(() -> car.e.status().phase == Phase.PENDING_ACCEPT);
        car.kapat();
        assertEquals(3, PhoneLinkFiles.queued(ctx));
        yenidenBaslat();
        Car car2 = new Car(2);
        car2.kabul = false;
        bekle(() -> car2.e.status().phase == Phase.PENDING_ACCEPT);
        car2.acik = false; // istemci oturumu kendisi değiştirdi: kapanış bildirilmez
        Car car3 = new Car(3);
        bekle(() -> car3.alinan.size() == 2 && PhoneLinkFiles.queued(ctx) == 0);
        assertArrayEquals(a, car3.alinan.get(0));
        assertArrayEquals(b, car3.alinan.get(1));
        bekle(() -> durum().phase == Phase.DONE);
        assertEquals(3, durum().index);
        assertEquals(3, durum().count);
    }

    @Test
    public void aractanGelenTeklifBildirilirKabuldeDownloadCarOSaBozulmadanKaydedilir() throws Exception {
        ByteArrayOutputStream kayit = indirmeKaydi();
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        byte[] d = pdf(40000, 3);
        String id = new Car(1).teklif("rapor.pdf", d);
        bekle(() -> shadowOf(nm).size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("rapor.pdf"));
        assertNull(PhoneLinkFiles.accept(ctx, id));
        assertEquals(0, shadowOf(nm).size());
        bekle(() -> durum().phase == Phase.DONE);
        assertArrayEquals(d, kayit.toByteArray());
        ContentValues v = shadowOf(ctx.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Download/CarOS", v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("rapor.pdf", v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(0, (int) shadowOf(ctx.getContentResolver()).getUpdateStatements().get(0)
                .getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    }

    @Test
    public void yarimAlinanDosyaYeniOturumdakiTeklifteParcasindanSurer() throws Exception {
        byte[] d = pdf(40000, 4);
        Car car = new Car(1);
        car.kes = true;
        String id = car.teklif("harita.pdf", d);
        bekle(() -> durum().phase == Phase.PENDING_ACCEPT);
        assertNull(PhoneLinkFiles.accept(ctx, id));
        bekle(() -> durum().bytes == FileTransferEngine.CHUNK);
        car.kapat();
        ByteArrayOutputStream kayit = indirmeKaydi();
        new Car(2).teklif("harita.pdf", d);
        bekle(() -> durum().phase == Phase.DONE);
        assertEquals(FileTransferEngine.CHUNK, durum().resumedFrom);
        assertArrayEquals(d, kayit.toByteArray());
    }

    @Test
    public void baskaNeslinDosyaIletisiUstlenilirAmaDusurulurDosyaDisiIletiBirakilir() throws Exception {
        new Car(1).kapat();
        new Car(2);
        byte[] teklif = FileEnvelope.offer("0123456789abcdef", 100, sha(pdf(100, 5)), "application/pdf", "x.pdf");
        assertTrue(PhoneLinkFiles.onAppMessage(teklif, 1));
        assertEquals(Phase.IDLE, durum().phase);
        assertTrue(PhoneLinkFiles.onAppMessage(teklif, 2));
        assertEquals(Phase.PENDING_ACCEPT, durum().phase);
        assertFalse(PhoneLinkFiles.onAppMessage("{\"t\":\"link.ap\",\"v\":1}".getBytes(), 2));
    }
}
