/*
 * Connects the shared file-transfer coordinator to Android for both directions of a PhoneLink
 * session. Outgoing files are picked as content Uris, checked for type and size, and queued, then
 * read back through the ContentResolver when sent. Incoming bytes go into a per-file part file
 * under the app's files directory, and on commit they are copied to Downloads/CarOS and the part
 * file is deleted. The coordinator and application context are static and shared, and they are
 * created on the first coord call. Until then, onAppMessage only checks the message format and the
 * notification helpers do nothing.
 */
package com.valvozo.arabamcebimde.phonelink;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.valvozo.arabamcebimde.MainActivity;
import com.valvozo.arabamcebimde.R;
import com.belranor.phonehub.file.FileCoordinator;
import com.belranor.phonehub.file.FileEnvelope;
import com.belranor.phonehub.file.FileQueue;
import com.belranor.phonehub.file.FileTransferEngine;
import com.belranor.phonehub.file.FileTypes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * PhoneLink dosya kanalı: çekirdeğin ({@link FileCoordinator}/
 * {@link FileTransferEngine}) Android köprüsü. Uri okuma (ContentResolver),
 * indirme sink'i (MediaStore Download/CarOS, eski sürümde uygulamaya özel klasör),
 * parça dosyaları ({@code phonelink-part/}, 72 sa ömür) ve gelen dosya bildirimi.
 */
public final class PhoneLinkFiles {

    /** Parça-dosya ömrü. */
    private static final long PARCA_OMRU_MS = 72L * 60L * 60L * 1000L;

    /**
     * notifyIncoming and cancelNotification use the same channel and notification id, so
     * cancelling always removes the offer notification that was posted.
     */
    private static final String CHANNEL_ID = "phonelink_dosya";
    private static final int NOTIF_ID = 4721;

    /**
     * Work passed to Platform.execute runs on this one thread, so coordinator tasks never overlap
     * and run in the order they were submitted.
     */
    private static final ExecutorService ISCI = Executors.newSingleThreadExecutor();
    /**
     * Both fields are written only inside synchronized coord(). Other methods read them without
     * the lock and treat null as "not set up yet".
     */
    private static FileCoordinator coord;
    private static Context ctx;

    private PhoneLinkFiles() {
    }

    /** Paylaşılan koordinatör — ilk çağrıda kurulur. */
    static synchronized FileCoordinator coord(Context c) {
        // The sweep runs once per process, before any sink exists, so it cannot delete a part file
        // that this process is still writing.
        if (coord == null) {
            ctx = c.getApplicationContext();
            eskiParcalariSil(ctx); // açılışta eski parçaları süpür
            coord = new FileCoordinator(new Platform(ctx));
        }
        return coord;
    }

    /* ===================== Oturum köprüsü ===================== */

    static void onEstablished(Context c, long gen, FileTransferEngine.Link link) {
        // Calls coord(c) first, so a session can begin before any UI call has built the
        // coordinator.
        coord(c).onEstablished(gen, link);
    }

    /** @return mesaj dosya katmanınca üstlenildiyse true. */
    static boolean onAppMessage(byte[] payload, long gen) {
        // With no coordinator yet, a payload that looks like a file envelope is still reported as
        // handled, so callers never process it elsewhere, even though it is dropped.
        FileCoordinator c = coord; // koordinatör kurulmadıysa yalnız biçime bakılır
        return c == null ? FileEnvelope.looksLike(payload) : c.onAppMessage(payload, gen);
    }

    /**
     * Does not create a coordinator just to close a session that could not have used one.
     */
    static void onSessionClosed(long gen) {
        FileCoordinator c = coord;
        if (c != null) c.onSessionClosed(gen);
    }

    /* ===================== UI köprüsü ===================== */

    /** Seçilen Uri'leri kuyruğa al; hata reason kodu veya null. Boyut/mime burada
     *  okunur. */
    static String add(Context c, List<Uri> uris) {
        ContentResolver cr = c.getContentResolver();
        List<FileQueue.Item> yeni = new ArrayList<>();
        // If the list is empty, "SOURCE_READ" is returned. Each rejected Uri overwrites the
        // reason, so the last rejection wins. If any Uri is accepted, the result is null even when
        // others were rejected.
        String red = "SOURCE_READ";
        for (Uri u : uris) {
            String mime = cr.getType(u);
            if (!FileTypes.allowed(mime)) {
                red = "TYPE_NOT_ALLOWED";
                continue;
            }
            // These defaults apply when the provider returns no row or null columns. A size left
            // at -1 then fails the next check.
            String ad = "dosya";
            long boyut = -1;
            try (Cursor cur = cr.query(u, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
                if (cur != null && cur.moveToFirst()) {
                    if (!cur.isNull(0)) ad = cur.getString(0);
                    if (!cur.isNull(1)) boyut = cur.getLong(1);
                }
            } catch (RuntimeException ignored) {
                // boyut bilinmiyor → SOURCE_READ ile düşer
            }
            // An unknown (-1) or zero size is treated as unreadable, not as an empty file.
            if (boyut <= 0) { red = "SOURCE_READ"; continue; }
            if (boyut > FileTypes.MAX_BYTES) { red = "TOO_LARGE"; continue; }
            // A persisted read grant lets Platform.open reopen the Uri later on the worker thread.
            // Uris that cannot be persisted are still queued.
            try {
                c.getContentResolver().takePersistableUriPermission(
                        u, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException ignored) {
                // kalıcı izin verilemeyen Uri'lerde yok sayılır
            }
            // The Uri string becomes the item's ref, which Platform.open parses back with
            // Uri.parse.
            yeni.add(new FileQueue.Item(u.toString(), ad, boyut, mime, null));
        }
        if (yeni.isEmpty()) return red;
        coord(c).add(yeni);
        return null;
    }

    static String accept(Context c, String id) {
        // A null result means the offer was accepted, so the offer notification is no longer
        // needed.
        String e = coord(c).accept(id);
        if (e == null) cancelNotification();
        return e;
    }

    static boolean reject(Context c, String id) {
        boolean ok = coord(c).reject(id, "DECLINED");
        if (ok) cancelNotification();
        return ok;
    }

    static void cancel(Context c) {
        coord(c).cancel();
    }

    static FileTransferEngine.Status status(Context c) {
        return coord(c).status();
    }

    static int queued(Context c) {
        return coord(c).queued();
    }

    /* ===================== Platform — FileCoordinator.Platform uygulaması ===================== */

    private static final class Platform implements FileCoordinator.Platform {
        private final Context c;
        private final SharedPreferences prefs;

        Platform(Context c) {
            this.c = c;
            this.prefs = c.getSharedPreferences("phonelink_dosya", Context.MODE_PRIVATE);
        }

        /** Gönderilecek dosyanın Uri'si okunur. */
        @Override
        public InputStream open(String ref) throws IOException {
            // openInputStream can return null, so null is turned into an IOException and the
            // coordinator sees a single kind of failure.
            InputStream in = c.getContentResolver().openInputStream(Uri.parse(ref));
            if (in == null) throw new IOException("kaynak yok");
            return in;
        }

        @Override
        public FileTransferEngine.Sink sinkFor(String sha, long size, String ad, String mime) {
            // The part path depends only on sha and size, so an offer for the same content reuses
            // the same part file and can resume from it.
            return new PartSink(c, parca(c, sha, size), ad, mime);
        }

        @Override
        public boolean hasPartial(String sha, long size) {
            // A part file that exists but is empty does not count, so that transfer starts from
            // zero.
            File p = parca(c, sha, size);
            return p.isFile() && p.length() > 0;
        }

        @Override
        public void save(String key, String value) {
            // apply() writes to disk asynchronously, but load returns the new value right away
            // from the in-memory copy.
            prefs.edit().putString(key, value).apply();
        }

        @Override
        public String load(String key) {
            return prefs.getString(key, null);
        }

        @Override
        public long now() {
            return System.currentTimeMillis();
        }

        @Override
        public void execute(Runnable r) {
            ISCI.execute(r);
        }

        @Override
        public void needsUser(FileTransferEngine.Status s) {
            notifyIncoming(s);
        }

        /**
         * The notification is cancelled in every state except an incoming offer waiting for
         * acceptance or a transfer in progress. For example, IN + PENDING_ACCEPT keeps it and DONE
         * removes it.
         */
        @Override
        public void changed(FileTransferEngine.Status s) {
            // Gelen teklif beklemiyorsa ve aktarım sürmüyorsa teklif bildirimini kaldır.
            if (!(s.direction == FileTransferEngine.Direction.IN
                    && s.phase == FileTransferEngine.Phase.PENDING_ACCEPT)
                    && s.phase != FileTransferEngine.Phase.TRANSFERRING) {
                cancelNotification();
            }
        }
    }

    /* ===================== PartSink — parça-dosyadan MediaStore'a ===================== */

    /**
     * Protokol yazıları {@code phonelink-part/<sha>_<size>.part}'a gider; tamamlanınca
     * MediaStore Download/CarOS'a (eski API'de uygulamaya özel klasör) kopyalanır.
     * Parça dosyası kopyalamadan sonra, başarısız olsa da silinir.
     */
    static final class PartSink implements FileTransferEngine.Sink {
        private final Context c;
        /**
         * This is the temporary file that receives protocol writes. The final copy keeps name and
         * mime for MediaStore or the file name.
         */
        private final File part;
        private final String name;
        private final String mime;

        PartSink(Context c, File part, String name, String mime) {
            this.c = c;
            this.part = part;
            this.name = name;
            this.mime = mime;
        }

        @Override
        public long existing() {
            // The coordinator uses this length as the resume offset. It is 0 when there is no
            // file.
            return part.isFile() ? part.length() : 0;
        }

        @Override
        public InputStream readExisting() throws IOException {
            return new FileInputStream(part);
        }

        @Override
        public OutputStream open(long offset) throws IOException {
            // The file is trimmed or grown to exactly offset and then appended to. For example, a
            // 5000-byte part opened at 4096 is cut to 4096, and new bytes start there.
            File dir = part.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) throw new IOException("klasör");
            try (RandomAccessFile raf = new RandomAccessFile(part, "rw")) {
                raf.setLength(offset);
            }
            return new FileOutputStream(part, true);
        }

        @Override
        public void commit() throws IOException {
            try (InputStream in = new FileInputStream(part)) {
                // From API 29 the file goes through MediaStore with RELATIVE_PATH. Older versions
                // write into the app's own external Downloads folder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues v = new ContentValues();
                    v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                    v.put(MediaStore.MediaColumns.RELATIVE_PATH,
                            Environment.DIRECTORY_DOWNLOADS + "/CarOS");
                    // IS_PENDING=1 hides the entry from other apps while it is written. It is
                    // cleared to 0 only after the copy succeeds.
                    v.put(MediaStore.MediaColumns.IS_PENDING, 1);
                    ContentResolver cr = c.getContentResolver();
                    Uri hedef = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
                    if (hedef == null) throw new IOException("MediaStore");
                    try {
                        try (OutputStream o = cr.openOutputStream(hedef)) {
                            if (o == null) throw new IOException("MediaStore akışı");
                            kopyala(in, o);
                        }
                    } catch (IOException e) {
                        cr.delete(hedef, null, null); // yarım kayıt Download'da kalmasın
                        throw e;
                    }
                    // clear() makes the update change only IS_PENDING and leaves the name, type
                    // and path unchanged.
                    v.clear();
                    v.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    cr.update(hedef, v, null, null);
                } else {
                    File dir = new File(c.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "CarOS");
                    if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("klasör");
                    File hedefDosya = new File(dir, name);
                    // Comparing canonical paths rejects names such as "../x" or names with
                    // separators that would resolve outside the CarOS folder.
                    String kok = dir.getCanonicalPath() + File.separator;
                    if (!hedefDosya.getCanonicalPath().startsWith(kok)) throw new IOException("dosya adı");
                    try (OutputStream o = new FileOutputStream(hedefDosya)) {
                        kopyala(in, o);
                    }
                }
            } finally {
                // The part file is deleted even when the copy fails, so a failed commit cannot be
                // resumed and the whole file must be sent again.
                part.delete();
            }
        }

        @Override
        public void interrupted() {
            // parça yerinde kalır; eski parçalar açılışta süpürülür
        }

        @Override
        public void discard() {
            // Used when a transfer is abandoned. interrupted() keeps the file so the transfer can
            // resume.
            part.delete();
        }

        private static void kopyala(InputStream in, OutputStream o) throws IOException {
            // Copies in 64 KiB chunks until read returns -1 (or 0), and leaves flushing and
            // closing to the caller's try-with-resources.
            byte[] buf = new byte[64 * 1024];
            for (int n; (n = in.read(buf)) > 0; ) o.write(buf, 0, n);
        }
    }

    /* ===================== Yardımcılar ===================== */

    static File parca(Context c, String sha, long size) {
        // For example, sha "ab" with size 10 maps to files/phonelink-part/ab_10.part.
        return new File(new File(c.getFilesDir(), "phonelink-part"), sha + "_" + size + ".part");
    }

    /** 72 sa'yı geçen parça-dosyaları süpür. */
    private static void eskiParcalariSil(Context c) {
        // listFiles returns null when the folder does not exist yet, as on first launch.
        File[] fs = new File(c.getFilesDir(), "phonelink-part").listFiles();
        if (fs == null) return;
        long simdi = System.currentTimeMillis();
        // Age is measured by last-modified time, and every write to a part file refreshes it. Only
        // parts left untouched for 72 hours are removed.
        for (File f : fs) if (simdi - f.lastModified() > PARCA_OMRU_MS) f.delete();
    }

    private static void notifyIncoming(FileTransferEngine.Status s) {
        Context c = ctx;
        if (c == null) return;
        // Creating a channel that already exists does not add a second one, so calling this on
        // every offer is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "Araçtan dosya", NotificationManager.IMPORTANCE_HIGH);
            c.getSystemService(NotificationManager.class).createNotificationChannel(ch);
        }
        // Tapping only opens MainActivity. Acceptance happens later through accept() or reject().
        PendingIntent open = PendingIntent.getActivity(c, 2, new Intent(c, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE);
        // Multi-file offers show the count and totalBytes. Single-file offers show the name and
        // size.
        String metin = s.count > 1
                ? s.count + " dosya · " + boyut(s.totalBytes) + " — kabul etmek için dokunun"
                : s.name + " · " + boyut(s.size) + " — kabul etmek için dokunun";
        // On newer Android versions, posting throws SecurityException without notification
        // permission. The offer then stays pending without a notification.
        try {
            NotificationManagerCompat.from(c).notify(NOTIF_ID,
                    new NotificationCompat.Builder(c, CHANNEL_ID)
                            .setSmallIcon(R.drawable.ic_launcher_foreground)
                            .setContentTitle("Araç dosya göndermek istiyor")
                            .setContentText(metin)
                            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setAutoCancel(true)
                            .setContentIntent(open)
                            .build());
        } catch (SecurityException ignored) {
            // bildirim izni verilmemiş
        }
    }

    private static void cancelNotification() {
        Context c = ctx;
        if (c != null) NotificationManagerCompat.from(c).cancel(NOTIF_ID);
    }

    /** Okunur boyut biçimi (KB/MB). */
    static String boyut(long b) {
        // Values under 1 MiB are shown in whole KB with a floor of 1, so 500 bytes shows "1 KB".
        // Larger values use one decimal with a comma, so 1572864 shows "1,5 MB".
        if (b < 1024 * 1024) return Math.max(1, b / 1024) + " KB";
        return String.format(Locale.ROOT, "%.1f MB", b / (1024.0 * 1024.0))
                .replace('.', ',');
    }
}
