/*
 * Hosts the web app as a Capacitor BridgeActivity and adds the native pieces around it. onCreate
 * registers the Phone Link plugin, lets the bridge build its WebView, wraps the WebView client,
 * overlays a floating QR button and installs a back handler. The QR button asks for the
 * notification permission when needed and then runs a scan whose text is parsed into a pairing
 * invitation. OAuth return links arriving through onNewIntent are turned into a web callback URL
 * that is loaded in the WebView. Cookies are flushed whenever the activity pauses.
 */
package com.valvozo.arabamcebimde;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsIntent;

import com.valvozo.arabamcebimde.phonelink.ArabamPhoneLinkPlugin;
import com.valvozo.arabamcebimde.phonelink.PhoneLinkClient;
import com.belranor.phonehub.protocol.PairingInvitation;
import com.getcapacitor.BridgeActivity;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

public class MainActivity extends BridgeActivity {

    /**
     * Registered as a field initializer so that it exists before the activity starts, as the
     * Activity Result API requires. The scan result's contents are null when the user cancels.
     */
    private final ActivityResultLauncher<ScanOptions> phoneLinkScan =
            registerForActivityResult(new ScanContract(),
                    result -> onPhoneLinkScan(result.getContents()));
    /**
     * The grant result is ignored, so the scan starts whether or not the permission was granted.
     */
    private final ActivityResultLauncher<String> notificationPermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    granted -> launchPhoneLinkScan());
    /**
     * True only on the first run after the activity is recreated. It makes onNewIntent ignore the
     * restored launch intent once.
     */
    private boolean skipRestoredLaunchIntent;

    // Wraps the bridge's WebView client; links are handed to openInBrowserTab.
    private ArabamWebViewClient webViewClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        skipRestoredLaunchIntent = savedInstanceState != null;
        // The plugin must be registered before the bridge is created.
        registerPlugin(ArabamPhoneLinkPlugin.class);
        // The bridge is created inside super.onCreate, so installWebViewClient must run after this
        // call to find a non-null bridge.
        super.onCreate(savedInstanceState);
        installWebViewClient();
        addPhoneLinkScanButton();

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The bridge can still be null here, and then the handler goes straight to
                // moveTaskToBack.
                WebView webView = bridge == null ? null : bridge.getWebView();
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                    return;
                }
                // No history left: send the task to the background instead of finishing.
                moveTaskToBack(true);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // If the intent being delivered is the same object that getIntent() already holds after
        // recreation, the OAuth return was already handled, so it is skipped once. Any other
        // delivery clears the flag.
        if (skipRestoredLaunchIntent && intent == getIntent()) {
            skipRestoredLaunchIntent = false;
            return;
        }
        skipRestoredLaunchIntent = false;
        handleOAuthReturn(intent);
    }

    /**
     * App backgrounded — flush in-memory cookies to disk.
     */
    @Override
    public void onPause() {
        super.onPause();
        CookieManager.getInstance().flush();
    }

    // --- Manuel Phone Link QR eşleme ---------------------------------

    private void addPhoneLinkScanButton() {
        // Pixel sizes are dp values times density. For example, at density 2.0 the padding becomes
        // 32×20 px and the top margin becomes 112 px.
        float dp = getResources().getDisplayMetrics().density;
        TextView button = new TextView(this);
        button.setText("Araç QR'ını okut");
        button.setTextColor(0xFFFFFFFF);
        button.setTextSize(14);
        button.setPadding((int) (16 * dp), (int) (10 * dp), (int) (16 * dp), (int) (10 * dp));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xE6059669);
        bg.setCornerRadius(24 * dp);
        button.setBackground(bg);
        button.setElevation(6 * dp);
        button.setOnClickListener(v -> onPhoneLinkScanClicked());

        // Pins the button to the top-end corner of the content frame.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END);
        params.setMargins(0, (int) (56 * dp), (int) (12 * dp), 0);
        // addContentView adds the button over the existing content instead of replacing it.
        addContentView(button, params);
    }

    private void onPhoneLinkScanClicked() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices go
        // straight to the scan.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            // Bildirim izni istenir; sonuç ne olursa olsun tarama başlatılır.
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
            return;
        }
        launchPhoneLinkScan();
    }

    private void launchPhoneLinkScan() {
        ScanOptions options = new ScanOptions()
                .setDesiredBarcodeFormats("QR_CODE")
                .setPrompt("Araç ekranındaki Phone Link QR kodunu okutun")
                .setBeepEnabled(false)
                .setOrientationLocked(false);
        phoneLinkScan.launch(options);
    }

    private void onPhoneLinkScan(@Nullable String contents) {
        if (contents == null) {
            return; // kullanıcı iptal etti
        }
        // A failed parse shows the error enum name with a "QR_" prefix, the same form of code that
        // the plugin's onScanResult returns.
        PairingInvitation.ParseResult parsed = PairingInvitation.parse(contents);
        if (!parsed.ok()) {
            Toast.makeText(this, "Phone Link QR değil: QR_" + parsed.error.name(),
                    Toast.LENGTH_LONG).show();
            return;
        }
        PhoneLinkClient.get(this).startPairing(parsed.invitation);
        Toast.makeText(this, "QR okundu — araca bağlanılıyor…", Toast.LENGTH_LONG).show();
    }

    private void installWebViewClient() {
        // Idempotent, because both onCreate and handleOAuthReturn call it. It does nothing until
        // the bridge exists.
        if (webViewClient != null || bridge == null) return;
        webViewClient =
                new ArabamWebViewClient(bridge, this::openInBrowserTab);
        bridge.setWebViewClient(webViewClient);
    }

    /**
     * Loads the web OAuth callback URL for an OAuth return intent inside the
     * WebView and clears history after that page has loaded.
     */
    private void handleOAuthReturn(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null || bridge == null
                || !OAuthRoutes.isOAuthReturn(uri.toString())) {
            return;
        }
        // The callback URL is built from the bridge's local URL and the full return URI. A null
        // result means there is nothing to load.
        String callbackUrl = OAuthRoutes.webCallbackUrl(
                bridge.getLocalUrl(), uri.toString());
        // The stored intent is replaced before the null check, so the OAuth intent is consumed
        // even when no callback URL could be built. It will not be handled again later.
        setIntent(new Intent(Intent.ACTION_MAIN));
        if (callbackUrl == null) return;
        installWebViewClient();
        // Clearing history once the callback page loads means the back handler's canGoBack finds
        // no pages from before the OAuth flow.
        webViewClient.clearHistoryAfterNextPage();
        bridge.getWebView().loadUrl(callbackUrl);
    }

    /**
     * Opens the URL in a Custom Tab, falling back to a plain VIEW intent.
     */
    private void openInBrowserTab(Uri uri) {
        // An ActivityNotFoundException from the Custom Tab falls back to a plain VIEW intent. If
        // that fails too, the link is silently dropped.
        try {
            CustomTabsIntent tab =
                    new CustomTabsIntent.Builder().setShowTitle(true).build();
            tab.launchUrl(this, uri);
        } catch (ActivityNotFoundException e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }
}
