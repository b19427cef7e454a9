/*
 * The bridge's WebView client with two additions: links that leave the app's own origin are handed
 * to MainActivity (a Custom Tab) instead of loading inside the WebView, and after an OAuth return
 * the history is cleared once the callback page has finished loading.
 */
package com.valvozo.arabamcebimde;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;
import com.valvozo.arabamcebimde.phonelink.PhoneLinkPolicy;

final class ArabamWebViewClient extends BridgeWebViewClient {

    /** Opens a link outside the WebView. */
    interface LinkOpener {
        void open(Uri uri);
    }

    private final Bridge bridge;
    private final LinkOpener opener;
    private boolean clearHistoryOnFinish;

    ArabamWebViewClient(Bridge bridge, LinkOpener opener) {
        super(bridge);
        this.bridge = bridge;
        this.opener = opener;
    }

    void clearHistoryAfterNextPage() {
        clearHistoryOnFinish = true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        // Only web links are judged by origin; other schemes stay with the bridge, which loads
        // data: and blob: and hands the rest to the system.
        String scheme = url.getScheme();
        if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && !PhoneLinkPolicy.isAllowedCallerOrigin(url.toString(), bridge.getLocalUrl())) {
            opener.open(url);
            return true;
        }
        return super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (clearHistoryOnFinish) {
            clearHistoryOnFinish = false;
            view.clearHistory();
        }
    }
}
