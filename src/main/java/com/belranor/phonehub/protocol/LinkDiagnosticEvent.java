/*
 * One immutable entry of the link's diagnostic log: when, on which side, in which area, the stage
 * name, the error code if any, how serious, the session generation it belongs to, and details
 * that LinkDiagnosticBuffer has already made safe to show.
 */
package com.belranor.phonehub.protocol;

/** Bağlantı tanı olayı. */
public final class LinkDiagnosticEvent {

    public enum Severity { INFO, WARN, ERROR }

    /** Olayı kaydeden taraf. */
    public enum Side { PHONE, CAR }

    public enum Category { SOCKET, HANDSHAKE, PAIRING, SESSION }

    private final long timestampMs;
    private final Side side;
    private final Category category;
    private final String stage;
    private final LinkErrorCode code;
    private final Severity severity;
    private final long generation;
    private final String safeDetails;

    LinkDiagnosticEvent(long timestampMs, Side side, Category category, String stage,
                        LinkErrorCode code, Severity severity, long generation, String safeDetails) {
        this.timestampMs = timestampMs;
        this.side = side;
        this.category = category;
        this.stage = stage;
        this.code = code;
        this.severity = severity;
        this.generation = generation;
        this.safeDetails = safeDetails;
    }

    public long timestampMs() { return timestampMs; }

    public Side side() { return side; }

    public Category category() { return category; }

    public String stage() { return stage; }

    /** Hata yoksa null. */
    public LinkErrorCode code() { return code; }

    public Severity severity() { return severity; }

    public long generation() { return generation; }

    /** Tek satır, sınırlı uzunlukta ayrıntı. */
    public String safeDetails() { return safeDetails; }
}
