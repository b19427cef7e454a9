/*
 * Recognises an OAuth return that the system hands to MainActivity on the app's custom URL scheme
 * and turns it into the web app's callback page on the bridge's local origin, so the web app
 * finishes the sign-in inside the WebView with the query the provider returned.
 */
package com.valvozo.arabamcebimde;

import java.net.URI;
import java.util.Locale;

final class OAuthRoutes {

    /** The {@code custom_url_scheme} string; the manifest's intent filter names the same value. */
    static final String SCHEME = "com.valvozo.arabamcebimde";
    /** The web app's page that completes a sign-in. */
    static final String CALLBACK_PATH = "/auth/callback";

    private OAuthRoutes() {
    }

    static boolean isOAuthReturn(String uri) {
        return uri != null
                && uri.toLowerCase(Locale.ROOT).startsWith(SCHEME + ":");
    }

    /**
     * For example {@code com.valvozo.arabamcebimde://auth?code=1&state=2} with the local URL
     * {@code https://localhost} gives {@code https://localhost/auth/callback?code=1&state=2}.
     */
    static String webCallbackUrl(String bridgeLocalUrl, String returnUri) {
        if (bridgeLocalUrl == null || !isOAuthReturn(returnUri)) return null;
        try {
            URI local = new URI(bridgeLocalUrl);
            if (local.getScheme() == null || local.getRawAuthority() == null) return null;
            String query = new URI(returnUri).getRawQuery();
            return local.getScheme() + "://" + local.getRawAuthority() + CALLBACK_PATH
                    + (query == null ? "" : "?" + query);
        } catch (Exception e) {
            return null;
        }
    }
}
