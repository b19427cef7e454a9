/*
 * Holds at most one ProxyCredential plus an epoch counter. Every method except the UTF-8 overload
 * of authenticate takes the instance lock, so binding, revoking and checking never interleave.
 * Replacing or revoking a credential destroys its bytes, so any code still holding the old object
 * stops matching.
 */
package com.valvozo.arabamcebimde.phonelink.proxy;

import java.nio.charset.StandardCharsets;

/**
 * Geçiş sunucusunun yetkilendirme kaynağı. {@link CarosProxyServer}
 * istemciyi buna sorar; kendisi kimlik bilmez.
 *
 * <ul>
 *   <li>{@link #bindSession} — kimlik bağlanır, yeni bir <b>epoch</b>
 *       açılır (önceki kimlik yok edilir).</li>
 *   <li>{@link #authenticate} — yalnız etkin oturum varsa ve bilgiler o
 *       oturumun kimliğiyle eşleşirse geçer; aksi halde <b>reddeder</b>
 *       (açık proxy olmaz).</li>
 *   <li>{@link #revoke} — kimlik <b>yok edilir</b> (materyal sıfırlanır)
 *       ve epoch artar.</li>
 * </ul>
 */
public final class ProxyAuthority {
    /**
     * Null means no session, and every authenticate call then fails.
     */
    private ProxyCredential current;
    /** Bağlama ve revoke'ta artar. */
    private long epoch = 0;

    /** Yeni oturumu bağlar; önceki kimlik sıfırlanır, epoch artar. */
    public synchronized long bindSession(ProxyCredential credential) {
        if (credential == null) {
            throw new IllegalArgumentException("credential null");
        }
        // The old credential is wiped before it is replaced.
        if (current != null) {
            current.destroy();
        }
        current = credential;
        // Pre-increment returns the new value: the first bind after construction returns 1.
        return ++epoch;
    }

    /** Kimliği sıfırlar ve epoch'u artırır. */
    public synchronized void revoke() {
        if (current != null) {
            current.destroy();
            current = null;
        }
        // Increments even when no credential was bound, so two revokes in a row advance the epoch
        // by two.
        ++epoch;
    }

    public synchronized boolean hasSession() { return current != null; }

    public synchronized long epoch() { return epoch; }

    /**
     * Yetkilendirme kararı. Etkin oturum yoksa false; varsa kimlik
     * eşleşmesi.
     */
    public synchronized boolean authenticate(String username, byte[] password) {
        if (current == null) {
            return false;
        }
        return current.matches(username, password);
    }

    /** Parolayı UTF-8 metin olarak alan aynı kapı. */
    public boolean authenticate(String username, String passwordUtf8) {
        // A null password is rejected before encoding; a null username is rejected by matches.
        if (passwordUtf8 == null) {
            return false;
        }
        // The UTF-8 bytes are later compared with the credential's base64 bytes, so the text must
        // be the base64 password itself.
        return authenticate(username, passwordUtf8.getBytes(
                StandardCharsets.UTF_8));
    }
}
