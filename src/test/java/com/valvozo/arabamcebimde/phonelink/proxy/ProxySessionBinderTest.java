/*
 * Takes a ProxySessionBinder through one session's life and checks which messages open the shared
 * ProxyAuthority. A token opens it only when it arrives under the current session generation. A
 * revoke of that generation closes it again, and so does closing the session. The Actions
 * callbacks append "A" or "R" plus the generation to a log, so the final string records every
 * grant and revoke in order, and ignored messages leave no trace.
 */
package com.valvozo.arabamcebimde.phonelink.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;

public class ProxySessionBinderTest {
    private final ProxyAuthority authority = new ProxyAuthority();
    private final StringBuilder log = new StringBuilder();
    private final ProxySessionBinder binder = new ProxySessionBinder(authority,
            new ProxySessionBinder.Actions() {
                @Override public void onProxyAuthorized(long gen) { log.append("A").append(gen); }
                @Override public void onProxyRevoked(long gen) { log.append("R").append(gen); }
            });
    private final byte[] tok = new byte[32];
    private final String pass;

    public ProxySessionBinderTest() {
        Arrays.fill(tok, (byte) 3);
        // opens() offers the token's Base64 text as password; the test expects this to match the
        // credential the binder derives from the same token.
        pass = Base64.getEncoder().encodeToString(tok);
    }

    private boolean opens() {
        return authority.authenticate(ProxyCredential.USERNAME, pass);
    }

    @Test
    public void authorizesOnCurrentTokenRevokesOnRevokeAndClose() {
        binder.onSessionEstablished(5);
        // Generation 4 is stale against the established 5, so the token is ignored and no callback
        // fires.
        binder.onApplicationMessage(ProxyMessages.token(tok), 4);
        // With ||, both the binder flag and the authority must be closed.
        assertFalse(binder.isAuthorized() || opens());
        binder.onApplicationMessage(ProxyMessages.token(tok), 5);
        assertTrue(binder.isAuthorized() && opens());
        // A revoke from the stale generation 4 leaves the credential in place.
        binder.onApplicationMessage(ProxyMessages.revoke(), 4);
        assertTrue(opens());
        binder.onApplicationMessage(ProxyMessages.revoke(), 5);
        assertFalse(binder.isAuthorized() || opens());
        binder.onApplicationMessage(ProxyMessages.token(tok), 5);
        // The token just above re-authorized generation 5 (the second A5); closing the session
        // revokes it (the second R5).
        binder.onSessionClosed();
        assertFalse(binder.isAuthorized() || opens());
        // After close, even a generation-5 token is ignored, which is why the log has no third A5.
        binder.onApplicationMessage(ProxyMessages.token(tok), 5);
        assertFalse(binder.isAuthorized() || opens());
        assertEquals("A5R5A5R5", log.toString());
    }
}
