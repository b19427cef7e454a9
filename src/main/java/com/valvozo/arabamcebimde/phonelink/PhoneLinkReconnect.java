/*
 * Drives automatic reconnection of the link after a failure. onFailure decides whether to give up,
 * wait for a usable network, or schedule the next attempt at a delay taken from PhoneLinkPolicy,
 * and fire then starts that attempt. Timers, the connect itself, UI callbacks, logging and network
 * watching all go through Env, so this class only keeps counters and flags. Waiting for the
 * network uses no attempts, and onNetworkChanged or onForeground end the wait after a settle
 * delay. Once the policy has no more delays the state becomes exhausted, and onForeground may
 * start a fresh round; onEstablished clears everything.
 */
package com.valvozo.arabamcebimde.phonelink;

import com.belranor.phonehub.protocol.LinkErrorCode;

final class PhoneLinkReconnect {

    interface Cancellable {
        void cancel();
    }

    interface Env {
        Cancellable schedule(Runnable task, long delayMs);
        void attempt();
        void onRetrying(int attempt, int max);
        void onWaitingForNetwork();
        void onGaveUp(String errorLabel);
        void onResumeRound(int round, int max);
        boolean sessionActive();
        String carFingerprint();
        boolean isTrusted(String fingerprint);
        boolean wantConnected();
        boolean networkUsable();
        void watchNetwork(boolean enabled);
        void record(String event, LinkErrorCode reason, String detail);
    }

    static final long NETWORK_SETTLE_MS = 2_000L;
    static final long FOREGROUND_RECHECK_MS = 2_000L;
    static final int MAX_NETWORK_WAITS = 10;

    static final int MAX_RESUME_ROUNDS = 3;
    static final String EXHAUSTED = LinkErrorCode.RECONNECT_EXHAUSTED.name();

    private final Env env;

    /**
     * The single outstanding timer; cancelPending runs before every new schedule except the
     * foreground recheck, which first checks it is null.
     */
    private volatile Cancellable pending;
    /**
     * True only between fire starting env.attempt and the next failure or success, so onFailure
     * can tell that its own attempt failed.
     */
    private boolean inFlight;
    private volatile int attempts;
    private int networkWaits;
    private volatile boolean waiting;
    private volatile boolean exhausted;
    private volatile int resumeRounds;

    PhoneLinkReconnect(Env env) {
        this.env = env;
    }

    void onFailure(LinkErrorCode reason) {
        cancelPending();
        if (inFlight) {
            inFlight = false;
            // Ağ yokken başarısız olan deneme hakkından düşülmez
            if (!env.networkUsable() && attempts > 0 && networkWaits < MAX_NETWORK_WAITS) {
                attempts--;
                env.record("reconnect-refund", reason, "ag yok, deneme sayilmadi");
            }
        }
        String fp = env.carFingerprint();
        // Any of these ends the retry loop for good: onGaveUp(null) carries no exhausted code, and
        // clearing exhausted keeps onForeground from resuming.
        if (!env.wantConnected()
                || fp == null
                || reason == null
                || !reason.isReconnectable()
                || !env.isTrusted(fp)) {
            stopWaiting();
            exhausted = false;
            env.onGaveUp(null);
            return;
        }
        scheduleNext(reason);
    }

    void onNetworkChanged() {
        if (!waiting || !env.networkUsable()) {
            return;
        }
        resumeFromWait();
    }

    void onForeground() {
        if (waiting) {
            if (env.networkUsable()) {
                resumeFromWait();
            } else if (pending == null) {
                // Rechecks once after FOREGROUND_RECHECK_MS; the task clears pending before
                // onNetworkChanged re-tests waiting and the network.
                pending = env.schedule(() -> { pending = null; onNetworkChanged(); }, FOREGROUND_RECHECK_MS);
            }
            return;
        }
        // Resumes only after the policy ran out, with nothing scheduled and no live session.
        if (!exhausted || pending != null || env.sessionActive()) return;
        String fp = env.carFingerprint();
        if (fp == null || !env.isTrusted(fp)) { exhausted = false; return; }
        // After three resumed rounds resumeRounds is 3, so the fourth return to the foreground
        // only clears exhausted and never retries.
        if (resumeRounds >= MAX_RESUME_ROUNDS) {
            exhausted = false;
            env.record("reconnect-resume", null, "tur siniri doldu, yeni QR gerekli");
            return;
        }
        resumeRounds++;
        exhausted = false;
        attempts = 0;
        networkWaits = 0;
        env.onResumeRound(resumeRounds, MAX_RESUME_ROUNDS);
        env.record("reconnect-resume", null, "on plana donus, tur " + resumeRounds + "/" + MAX_RESUME_ROUNDS);
        fire();
    }
    void onEstablished() {
        cancelPending();
        stopWaiting();
        inFlight = false;
        attempts = 0;
        networkWaits = 0;
        resumeRounds = 0;
        exhausted = false;
    }

    int currentAttempt() {
        // Counts a scheduled attempt that has not fired as the current one. With attempts=2 and a
        // timer pending, the result is 3, capped at the policy maximum.
        return Math.min(attempts + (pending != null && !waiting ? 1 : 0), PhoneLinkPolicy.maxReconnectAttempts());
    }

    boolean isWaitingForNetwork() {
        return waiting;
    }

    void reset() {
        onEstablished();
    }

    boolean retryOnReturn() {
        return exhausted && resumeRounds < MAX_RESUME_ROUNDS;
    }

    private void scheduleNext(LinkErrorCode reason) {
        if (!env.networkUsable() && networkWaits < MAX_NETWORK_WAITS) {
            startWaiting(reason);
            return;
        }
        // A negative delay from the policy for attempt number next means no attempts remain. For
        // example, attempts=4 asks about attempt 5.
        int next = attempts + 1;
        long delay = PhoneLinkPolicy.reconnectDelayMs(next);
        if (delay < 0) {
            stopWaiting();
            exhausted = true;
            env.onGaveUp(EXHAUSTED);
            return;
        }
        int max = PhoneLinkPolicy.maxReconnectAttempts();
        env.onRetrying(next, max);
        env.record("reconnect-scheduled", reason, "deneme " + next + "/" + max);
        pending = env.schedule(this::fireFromSchedule, delay);
    }

    private void fireFromSchedule() {
        pending = null;
        fire();
    }

    private void fire() {
        // Conditions are checked again because they may have changed during the delay; leaving
        // here schedules nothing.
        if (!env.wantConnected() || env.sessionActive()) {
            return;
        }
        String fp = env.carFingerprint();
        if (fp == null || !env.isTrusted(fp)) {
            stopWaiting();
            exhausted = false;
            env.onGaveUp(null);
            return;
        }
        if (!env.networkUsable() && networkWaits < MAX_NETWORK_WAITS) {
            startWaiting(null);
            return;
        }
        // attempts only rises here, so it counts real attempts, not scheduled ones.
        attempts++;
        inFlight = true;
        env.onRetrying(attempts, PhoneLinkPolicy.maxReconnectAttempts());
        env.attempt();
    }

    private void startWaiting(LinkErrorCode reason) {
        // Repeated calls while already waiting do not raise networkWaits.
        if (waiting) {
            return;
        }
        networkWaits++;
        waiting = true;
        env.onWaitingForNetwork();
        env.watchNetwork(true);
        env.record("reconnect-wait", reason, "ag yok ya da engelli, deneme hakki korunuyor ("
                + attempts + "/" + PhoneLinkPolicy.maxReconnectAttempts() + ")");
    }

    private void resumeFromWait() {
        cancelPending();
        stopWaiting();
        env.record("reconnect-network", null, "ag geri geldi");
        // The attempt waits NETWORK_SETTLE_MS so the new network can settle.
        pending = env.schedule(this::fireFromSchedule, NETWORK_SETTLE_MS);
    }

    private void stopWaiting() {
        if (!waiting) {
            return;
        }
        waiting = false;
        env.watchNetwork(false);
    }

    private void cancelPending() {
        // Clears the field before cancelling, so pending reads as null even while the cancel call
        // is running.
        Cancellable p = pending;
        pending = null;
        if (p != null) {
            p.cancel();
        }
    }
}
