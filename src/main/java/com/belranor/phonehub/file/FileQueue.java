/*
 * Keeps an ordered list of files waiting to be sent, together with the progress of the current
 * batch: a batch id, how many items are finished (done), the batch size (count) and its byte
 * total. addAll starts a new batch when the list is empty, onResult turns the outcome of sending
 * the head item into a next step, and serialize and parse save and restore the whole state as
 * text. Every public instance method is synchronized on the queue, so the list and counters change
 * together.
 */
package com.belranor.phonehub.file;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/** Beklemedeki İstekler kuyruğu: sıra, kalıcı çok-öğe ilerleme ve başarı/hata bantı yönlendirmesi. */
public final class FileQueue {
    public enum Next { NEXT, WAIT, CLEARED, NOTHING }

    public static final class Item {
        /**
         * sha256 is the only non-final field, so it can be filled in after the item is queued.
         */
        public final String ref, name, mime; public final long size; public String sha256;
        public Item(String ref, String name, long size, String mime, String sha256) {
            this.ref=ref; this.name=name; this.size=size; this.mime=mime; this.sha256=sha256;
        }
    }

    private final List<Item> items = new ArrayList<>();
    /**
     * done counts items already removed from this batch, so index() reports done+1 as the position
     * of the current head.
     */
    private String batch; private int done, count; private long totalBytes;

    public synchronized boolean isEmpty() { return items.isEmpty(); }
    public synchronized Item head() { return items.isEmpty() ? null : items.get(0); }
    public synchronized String batch() { return batch; }
    public synchronized int index() { return done + 1; }
    public synchronized int count() { return count; }
    public synchronized long totalBytes() { return totalBytes; }
    public synchronized List<Item> items() { return Collections.unmodifiableList(new ArrayList<>(items)); }

    public synchronized void addAll(List<Item> added, SecureRandom rng) {
        if (added == null || added.isEmpty()) return;
        // A new batch id and fresh counters are made only when the queue is empty; items added
        // while it is non-empty join the running batch and raise count.
        if (items.isEmpty()) { batch = FileTransferEngine.newId(rng); done = 0; count = 0; totalBytes = 0; }
        // Negative sizes add nothing to the total: sizes 10, -1 and 5 give totalBytes 15.
        for (Item i : added) { items.add(i); count++; totalBytes += Math.max(0, i.size); }
    }

    public synchronized void clear() {
        items.clear(); batch = null; done = 0; count = 0; totalBytes = 0;
    }

    /** Aktarım sonucuna göre baştaki öğeyi düşürür, kuyruğu temizler ya da beklemeyi bildirir. */
    public synchronized Next onResult(FileTransferEngine.Phase phase, String reason) {
        if (items.isEmpty()) return Next.NOTHING;
        switch (phase) {
            case DONE: pop(); return items.isEmpty() ? Next.NOTHING : Next.NEXT;
            case CANCELLED:
                clear(); return Next.CLEARED;
            case REJECTED:
                // These rejections drop the whole queue, BUSY keeps the head for a retry, and any
                // other reason skips only the head item.
                if ("DECLINED".equals(reason) || "NOT_PARKED".equals(reason) || "TIMEOUT".equals(reason)) {
                    clear(); return Next.CLEARED;
                }
                if ("BUSY".equals(reason)) return Next.WAIT;
                pop(); return items.isEmpty() ? Next.NOTHING : Next.NEXT;
            case FAILED:
                // Session loss and send errors keep the head for a retry, a reason starting with
                // PEER_CANCELLED clears everything, and other failures skip the head.
                if ("SESSION_CLOSED".equals(reason) || "SEND_FAILED".equals(reason)) return Next.WAIT;
                if (reason != null && reason.startsWith("PEER_CANCELLED")) {
                    clear(); return Next.CLEARED;
                }
                pop(); return items.isEmpty() ? Next.NOTHING : Next.NEXT;
            default: return Next.NOTHING;
        }
    }

    private void pop() {
        items.remove(0); done++;
        // Removing the last item also resets the batch, so the next addAll starts a new one.
        if (items.isEmpty()) { batch = null; done = 0; count = 0; totalBytes = 0; }
    }

    public synchronized String serialize() {
        if (items.isEmpty()) return "";
        // The header line holds batch, done, count and totalBytes; each item then follows on its
        // own line with ref and name base64-encoded, and "-" for a missing hash.
        StringBuilder s = new StringBuilder("q1|").append(batch).append('|')
                .append(done).append('|').append(count).append('|').append(totalBytes);
        for (Item i : items) s.append('\n').append(b64(i.ref)).append('|').append(b64(i.name)).append('|')
                .append(i.size).append('|').append(i.mime).append('|')
                .append(i.sha256 == null ? "-" : i.sha256);
        return s.toString();
    }

    public static FileQueue parse(String raw) {
        FileQueue q = new FileQueue();
        if (raw == null || raw.isEmpty()) return q;
        try {
            String[] lines = raw.split("\n"); String[] h = lines[0].split("\\|", -1);
            // A bad header gives an empty queue instead of an exception.
            if (h.length != 5 || !"q1".equals(h[0]) || !FileEnvelope.isId(h[1])) return q;
            List<Item> parsed = new ArrayList<>();
            for (int i = 1; i < lines.length; i++) {
                // One malformed item line discards the whole saved queue rather than restoring
                // only part of it.
                String[] p = lines[i].split("\\|", -1); if (p.length != 5) return new FileQueue();
                String sha = "-".equals(p[4]) ? null : p[4];
                if (sha != null && !sha.matches("[0-9a-f]{64}")) return new FileQueue();
                parsed.add(new Item(unb64(p[0]), unb64(p[1]), Long.parseLong(p[2]), p[3], sha));
            }
            if (parsed.isEmpty()) return q;
            q.items.addAll(parsed); q.batch = h[1]; q.done = Integer.parseInt(h[2]); q.count = Integer.parseInt(h[3]);
            q.totalBytes = Long.parseLong(h[4]);
            // Rejects states where fewer items were counted than are finished plus waiting; for
            // example done 1 with 2 items needs count of at least 3.
            if (q.done < 0 || q.count < q.done + parsed.size()) return new FileQueue();
        } catch (RuntimeException ignored) { return new FileQueue(); }
        return q;
    }

    private static String b64(String v) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString((v == null ? "" : v).getBytes(StandardCharsets.UTF_8));
    }
    private static String unb64(String v) {
        return new String(Base64.getUrlDecoder().decode(v), StandardCharsets.UTF_8);
    }
}
