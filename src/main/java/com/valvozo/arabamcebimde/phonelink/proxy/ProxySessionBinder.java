/*
 * Ties proxy authorization to one PhoneLink session generation. A proxy.token of the current
 * generation binds ProxyCredential.fromToken to the ProxyAuthority and reports onProxyAuthorized;
 * proxy.revoke, the session's end or a newer session revokes the credential and reports
 * onProxyRevoked. Messages of any other generation, and anything ProxyMessages.parse refuses,
 * change nothing. Methods are synchronized, so session events from different threads never
 * interleave.
 */
package com.valvozo.arabamcebimde.phonelink.proxy;

import java.util.Arrays;

/**
 * Oturum ↔ proxy yetkisi bağlayıcısı: yetki yalnız o anki oturumun
 * tokeniyle verilir, oturum bitince geri alınır.
 */
public final class ProxySessionBinder {

    /** Yetki değişimlerinin kancası. */
    public interface Actions {
        void onProxyAuthorized(long gen);

        void onProxyRevoked(long gen);
    }

    private final ProxyAuthority authority;
    private final Actions actions;
    /** NONE: oturum yok; hiçbir nesil bununla eşleşmez. */
    private static final long NONE = Long.MIN_VALUE;
    private long currentGen = NONE;
    private boolean authorized = false;

    public ProxySessionBinder(ProxyAuthority authority, Actions actions) {
        this.authority = authority;
        this.actions = actions;
    }

    /** Yeni oturum: önceki oturumun yetkisi bu oturuma taşınmaz. */
    public synchronized void onSessionEstablished(long gen) {
        revoke();
        currentGen = gen;
    }

    /** Proxy mesajı; yalnız o anki oturumunkiler işlenir. */
    public synchronized void onApplicationMessage(byte[] payload, long gen) {
        if (gen != currentGen) {
            return;
        }
        ProxyMessages.Parsed m = ProxyMessages.parse(payload);
        if (m == null) {
            return;
        }
        if (ProxyMessages.T_TOKEN.equals(m.type)) {
            // bindSession destroys any previous credential, so a fresh token replaces the old one.
            authority.bindSession(ProxyCredential.fromToken(m.token));
            Arrays.fill(m.token, (byte) 0);
            authorized = true;
            actions.onProxyAuthorized(gen);
        } else if (ProxyMessages.T_REVOKE.equals(m.type)) {
            revoke();
        }
    }

    /** Oturum bitti: yetki kalkar, geç gelen mesajlar yok sayılır. */
    public synchronized void onSessionClosed() {
        revoke();
        currentGen = NONE;
    }

    public synchronized boolean isAuthorized() {
        return authorized;
    }

    private void revoke() {
        // The authority is revoked even when not authorized, so no credential outlives a session.
        authority.revoke();
        if (authorized) {
            authorized = false;
            actions.onProxyRevoked(currentGen);
        }
    }
}
