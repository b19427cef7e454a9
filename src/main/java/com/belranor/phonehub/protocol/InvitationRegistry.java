/*
 * Hands out one-shot pairing invitations and later trades an invitation id for its secret exactly
 * once. create purges expired entries, evicts the oldest when full, then stores a private copy of
 * a fresh secret under a random id. claim, cancel, cancelAll and purgeExpired each remove an
 * entry, zero its bytes and move the id into the bounded tombstone map. Both maps are shared state
 * guarded by the instance lock, and every removal path zeroes the secret, so a secret stays in the
 * registry only while its id is in active.
 */
package com.belranor.phonehub.protocol;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In-memory registry of outstanding pairing invitations.
 *
 * <p>All time in this class is passed in as a "now" value; it never reads a clock itself.
 * {@code nowMonoMs} values drive secret expiry, while {@code nowWallMs} in {@link #create} is
 * only used to compute the expiry shown in the returned {@link PairingInvitation}.</p>
 *
 * <p>Every public method is {@code synchronized}, so callers on different threads can't corrupt
 * the internal maps.</p>
 */
public final class InvitationRegistry {

    /** Invitation TTL used when {@link #create} is given a non-positive TTL. */
    public static final long DEFAULT_TTL_MS = 60_000L;

    /**
     * Upper bound on {@link #active}. When {@link #create} is called at this size, the oldest
     * entries are evicted (their secrets zeroized and their ids tombstoned as
     * {@link ClaimStatus#USED}) until there is room for the new invitation.
     */
    public static final int MAX_ACTIVE = 4;

    /**
     * Cap on {@link #tombstones}; once exceeded, the oldest-inserted tombstone is dropped. An
     * invitation whose tombstone has fallen off reports {@link ClaimStatus#UNKNOWN} instead of
     * its original resolution.
     */
    private static final int MAX_TOMBSTONES = 32;

    /** invitationId -> pending secret + its expiry. */
    private final Map<String, Entry> active = new LinkedHashMap<>();

    /**
     * Recently-resolved invitation ids (invitationId -> how it resolved), kept so a repeated
     * claim for an already-resolved invitation can be told apart from an unknown id. Insertion
     * ordered and bounded by {@link #MAX_TOMBSTONES} via {@code removeEldestEntry}.
     */
    private final Map<String, ClaimStatus> tombstones =
            new LinkedHashMap<String, ClaimStatus>(16, 0.75f, false) {
                // LinkedHashMap runs this hook after each put. The false access-order flag above
                // keeps first-insertion order, so re-putting an existing id updates its status
                // without making it younger.
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, ClaimStatus> eldest) {
                    // Trimming starts only above 32: the 33rd distinct id drops the first one,
                    // which then reads as UNKNOWN on a later claim.
                    return size() > MAX_TOMBSTONES;
                }
            };

    private final SecureRandom random;

    /**
     * A null generator falls back to a fresh SecureRandom, so random is never null and create and
     * randomHex use it unguarded.
     */
    public InvitationRegistry(SecureRandom random) {
        this.random = random != null ? random : new SecureRandom();
    }

    public InvitationRegistry() {
        this(new SecureRandom());
    }

    /** Outcome of {@link #claim}; {@code ok()} means the secret was handed out. */
    public enum ClaimStatus { OK, UNKNOWN, EXPIRED, USED }

    /**
     * Result returned by claim. Only the OK path passes a non-null array, and that array is a copy
     * detached from the registry's stored entry.
     */
    public static final class Claim {
        public final ClaimStatus status;
        /**
         * The claimed secret. Null for every non-{@link ClaimStatus#OK} status and after
         * {@link #takeSecret} has already been called once.
         */
        private byte[] secret;

        private Claim(ClaimStatus status, byte[] secret) {
            this.status = status;
            this.secret = secret;
        }

        public boolean ok() {
            return status == ClaimStatus.OK;
        }

        /**
         * Returns the secret exactly once and drops this object's reference to it; every
         * subsequent call returns {@code null}.
         */
        public byte[] takeSecret() {
            // The field is nulled before returning, so this object no longer holds the array and
            // the caller decides when to wipe it.
            byte[] s = secret;
            secret = null;
            return s;
        }

        @Override
        public String toString() {
            // Never the secret contents, not even a length.
            return "Claim{" + status + "}";
        }
    }

    /**
     * Value held in active. Its secret array is owned by the registry and is zeroed in place
     * whenever the entry leaves the map.
     */
    private static final class Entry {
        final byte[] secret;
        final long expiresAtMonoMs;

        Entry(byte[] secret, long expiresAtMonoMs) {
            this.secret = secret;
            this.expiresAtMonoMs = expiresAtMonoMs;
        }
    }

    /**
     * Mints a fresh invitation. Generates a new 32-byte secret and a new random invitation id
     * (collision-checked against {@link #active} and {@link #tombstones}), records it against
     * {@code nowMonoMs + ttl}, and returns the {@link PairingInvitation}.
     *
     * <p>Expired entries are purged first; if {@code active} is still at {@link #MAX_ACTIVE},
     * the oldest entries are evicted, zeroized and tombstoned {@link ClaimStatus#USED}.</p>
     *
     * <p>Returns {@code null} if {@link PairingInvitation#of} rejects the assembled parts; the
     * generated secret is zeroized on that path too.</p>
     */
    public synchronized PairingInvitation create(String serverFingerprint, String lanHost,
                                                 int lanPort, long nowMonoMs, long nowWallMs, long ttlMs) {
        // Any TTL of zero or below becomes the default; for example, ttlMs of -5 gives 60000.
        long ttl = ttlMs > 0 ? ttlMs : DEFAULT_TTL_MS;
        // Purging first frees slots held by dead invitations, so live ones are evicted only when
        // four unexpired entries remain.
        purgeExpired(nowMonoMs);
        // Evict the oldest entries (insertion order) until there's room for one more.
        while (active.size() >= MAX_ACTIVE) {
            Iterator<Map.Entry<String, Entry>> it = active.entrySet().iterator();
            // The first element is the oldest because active keeps insertion order, and the loop
            // guard ensures the map is non-empty here.
            Map.Entry<String, Entry> eldest = it.next();
            Arrays.fill(eldest.getValue().secret, (byte) 0);
            it.remove();
            // Marked USED rather than EXPIRED, so a late claim on an evicted id reads as already
            // consumed.
            tombstones.put(eldest.getKey(), ClaimStatus.USED);
        }
        String invitationId;
        // randomHex(8) yields 16 hex characters. Regenerating on a hit keeps a new id from
        // aliasing a live entry or inheriting a recorded status.
        do {
            invitationId = randomHex(8);
        } while (active.containsKey(invitationId) || tombstones.containsKey(invitationId));
        byte[] secret = new byte[PairingInvitation.SECRET_BYTES];
        random.nextBytes(secret);
        // The returned expiry uses wall time while the stored one uses monotonic time. With
        // nowMonoMs 1000 and ttl 60000, the entry dies at mono 61000 whatever nowWallMs is.
        long expiresAt = nowWallMs + ttl;
        // Without a host, pass -1 as the port.
        int effectivePort = (lanHost == null) ? -1 : lanPort;
        try {
            PairingInvitation inv = PairingInvitation.of(serverFingerprint, invitationId, secret, expiresAt,
                    lanHost, effectivePort);
            // On this path nothing is added to active and no tombstone is written for the new id.
            if (inv == null) {
                return null;
            }
            // Storing a clone lets the finally block wipe the local array without touching the
            // kept secret.
            active.put(invitationId, new Entry(secret.clone(), nowMonoMs + ttl));
            return inv;
        } finally {
            // The stored entry holds its own copy, so wipe this local on every path.
            Arrays.fill(secret, (byte) 0);
        }
    }

    /**
     * Removes {@code invitationId} from the outstanding set and returns its secret, recording
     * it as {@link ClaimStatus#USED} so a repeated claim never reports {@link ClaimStatus#OK}
     * again. An expired id is dropped and reported as {@link ClaimStatus#EXPIRED}. Ids that are
     * not outstanding report their tombstoned status, or {@link ClaimStatus#UNKNOWN} if none.
     *
     * <p>The stored secret is zeroized on every path; an {@link ClaimStatus#OK} claim carries a
     * separate copy.</p>
     */
    public synchronized Claim claim(String invitationId, long nowMonoMs) {
        if (invitationId == null) {
            return new Claim(ClaimStatus.UNKNOWN, null);
        }
        // Removing before the expiry check means the id leaves active whatever the outcome, so a
        // second claim always goes through the tombstone lookup.
        Entry entry = active.remove(invitationId);
        if (entry == null) {
            // An id that was tombstoned and then trimmed by the 32-entry cap falls through to
            // UNKNOWN, the same as one never issued.
            ClaimStatus prior = tombstones.get(invitationId);
            return new Claim(prior != null ? prior : ClaimStatus.UNKNOWN, null);
        }
        // Expiry is inclusive: an entry stored at mono 1000 with ttl 60000 is EXPIRED for a claim
        // at exactly 61000.
        if (nowMonoMs >= entry.expiresAtMonoMs) {
            Arrays.fill(entry.secret, (byte) 0);
            tombstones.put(invitationId, ClaimStatus.EXPIRED);
            return new Claim(ClaimStatus.EXPIRED, null);
        }
        // Recording USED before handing out the copy makes any repeat claim report USED, never OK.
        tombstones.put(invitationId, ClaimStatus.USED);
        byte[] out = entry.secret.clone();
        Arrays.fill(entry.secret, (byte) 0);
        return new Claim(ClaimStatus.OK, out);
    }

    /**
     * Cancels a still-outstanding invitation. Returns {@code true} if {@code invitationId} was
     * pending (its secret is zeroized and the id tombstoned {@link ClaimStatus#USED}),
     * {@code false} if it wasn't found.
     */
    public synchronized boolean cancel(String invitationId) {
        // A null or unknown id finds no entry and yields false without touching tombstones.
        Entry entry = active.remove(invitationId);
        if (entry == null) {
            return false;
        }
        Arrays.fill(entry.secret, (byte) 0);
        tombstones.put(invitationId, ClaimStatus.USED);
        return true;
    }

    /**
     * Cancels every still-pending invitation: each entry's secret is zeroed and its id
     * tombstoned the same way {@link #cancel} does, then the active map is cleared.
     */
    public synchronized void cancelAll() {
        // Writing into tombstones while iterating active is allowed because they are separate
        // maps. active is emptied only after the loop.
        for (Map.Entry<String, Entry> e : active.entrySet()) {
            Arrays.fill(e.getValue().secret, (byte) 0);
            tombstones.put(e.getKey(), ClaimStatus.USED);
        }
        active.clear();
    }

    /** How many invitations are currently outstanding (still un-expired, still un-consumed). */
    public synchronized int activeCount(long nowMonoMs) {
        // Purging first makes the count exclude entries whose time has passed even if no claim
        // touched them, and those ids become EXPIRED tombstones.
        purgeExpired(nowMonoMs);
        return active.size();
    }

    /** Never the secrets. */
    @Override
    public synchronized String toString() {
        // Reports the raw map size, which may still include entries past their expiry until the
        // next purge.
        return "InvitationRegistry{active=" + active.size() + "}";
    }

    /**
     * Applies the same inclusive test as claim. It removes through the iterator so the map is not
     * modified behind the loop.
     */
    private void purgeExpired(long nowMonoMs) {
        Iterator<Map.Entry<String, Entry>> it = active.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Entry> e = it.next();
            if (nowMonoMs >= e.getValue().expiresAtMonoMs) {
                Arrays.fill(e.getValue().secret, (byte) 0);
                tombstones.put(e.getKey(), ClaimStatus.EXPIRED);
                it.remove();
            }
        }
    }

    private String randomHex(int numBytes) {
        byte[] bytes = new byte[numBytes];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder(numBytes * 2);
        for (byte b : bytes) {
            // Masking after the shift strips the sign extension of negative bytes: byte 0xFF
            // shifts to -1, and & 0xF turns it into 15, printed as 'f'.
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
