/*
 * Bounded, thread-safe ring of link diagnostic events, kept by its owner across sessions so a
 * reconnect does not erase what led to it. record drops the oldest event once CAPACITY is
 * reached, and turns the details into one bounded line first, so whatever a caller passes can be
 * shown or exported as it is. recent returns the newest events in the order they happened
 * (oldest first, newest last).
 */
package com.belranor.phonehub.protocol;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** Bağlantı tanı defteri (halka). */
public final class LinkDiagnosticBuffer {

    /** Tutulan en fazla olay. */
    static final int CAPACITY = 200;
    /** Ayrıntı metninin en fazla karakteri. */
    static final int MAX_DETAILS_CHARS = 160;

    private final ArrayDeque<LinkDiagnosticEvent> events = new ArrayDeque<>();

    public synchronized void record(long nowMs, LinkDiagnosticEvent.Side side,
                                    LinkDiagnosticEvent.Category category, String stage,
                                    LinkErrorCode code, LinkDiagnosticEvent.Severity severity,
                                    long generation, String details) {
        if (events.size() >= CAPACITY) events.removeFirst();
        events.addLast(new LinkDiagnosticEvent(nowMs, side, category, safe(stage), code, severity,
                generation, safe(details)));
    }

    /** En yeni {@code max} olay, oluş sırasıyla: en eskisi başta, en yenisi sonda. */
    public synchronized List<LinkDiagnosticEvent> recent(int max) {
        int n = Math.max(0, Math.min(max, events.size()));
        List<LinkDiagnosticEvent> out = new ArrayList<>(n);
        Iterator<LinkDiagnosticEvent> it = events.descendingIterator();
        while (out.size() < n) out.add(it.next());
        // Collected newest first; reversed so the list reads like a log.
        Collections.reverse(out);
        return out;
    }

    /**
     * One line of at most MAX_DETAILS_CHARS: control characters (line breaks included) become
     * spaces, and a longer text is cut with an ellipsis. Null becomes the empty string.
     */
    static String safe(String details) {
        if (details == null) return "";
        StringBuilder sb = new StringBuilder(Math.min(details.length(), MAX_DETAILS_CHARS));
        for (int i = 0; i < details.length() && sb.length() < MAX_DETAILS_CHARS; i++) {
            char c = details.charAt(i);
            sb.append(Character.isISOControl(c) || c == '\u2028' || c == '\u2029' ? ' ' : c);
        }
        if (details.length() > MAX_DETAILS_CHARS) sb.setCharAt(MAX_DETAILS_CHARS - 1, '\u2026');
        return sb.toString().trim();
    }
}
