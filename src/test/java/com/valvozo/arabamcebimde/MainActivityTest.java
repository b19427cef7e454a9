/*
 * Drives MainActivity under Robolectric through Page.launch. It checks the Capacitor bridge
 * wiring, the QR scan button, OAuth return handling, link routing and the back button. Results are
 * read through Robolectric shadows: started intents, toasts, permission requests, and the
 * WebView's loaded URLs and history.
 */
package com.valvozo.arabamcebimde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.belranor.phonehub.protocol.InvitationRegistry;
import com.valvozo.arabamcebimde.host.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Finds the scan button by its exact label among the content view's direct children; it
     * returns null when the button is absent, so a missing button surfaces as a
     * NullPointerException.
     */
    private static TextView qrButton(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View v = content.getChildAt(i);
            if (v instanceof TextView && "Araç QR'ını okut".contentEquals(((TextView) v).getText())) {
                return (TextView) v;
            }
        }
        return null;
    }

    private static WebResourceRequest request(String url) {
        // Minimal main-frame GET with a user gesture, enough for shouldOverrideUrlLoading to
        // decide on the URL alone.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void startsThroughCapacitorWithPluginClientButtonAndBackHandler() throws Exception {
        MainActivity activity = Page.launch().get();
        WebView webView = activity.getBridge().getWebView();
        assertNotNull(activity.getBridge().getPlugin("ArabamPhoneLink"));
        assertTrue(shadowOf(webView).getWebViewClient() instanceof ArabamWebViewClient);
        assertEquals(View.VISIBLE, qrButton(activity).getVisibility());
        // An enabled back callback is what backGoesThroughHistoryThenToBackground relies on to
        // route back presses.
        assertTrue(activity.getOnBackPressedDispatcher().hasEnabledCallbacks());
        // The page reaches the plugin through the bridge's message path.
        JSONObject reply = Page.call(activity, "getStatus", null);
        assertTrue(reply.toString(), reply.getBoolean("success"));
        // A freshly started plugin reports IDLE.
        assertEquals("IDLE", reply.getJSONObject("data").getString("state"));
    }

    @Test
    public void qrButtonAsksForNotificationsThenScansAndParses() {
        MainActivity activity = Page.launch().get();
        ShadowActivity shadow = shadowOf(activity);
        qrButton(activity).performClick();
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        // Without the permission, the first click asks for notifications before scanning.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        // Denied: the scan starts all the same.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        ShadowActivity.IntentForResult scan = shadow.getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        // A cancelled scan ends silently, with no toast.
        shadow.receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        assertNull(ShadowToast.getLatestToast());

        // Once the permission is granted, the click goes straight to the scan, so the next started
        // activity is read without a permission round.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        qrButton(activity).performClick();
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "https://example.com/not-a-car"));
        // A URL that is not a PhoneLink invitation is refused with a toast ending in its error
        // code.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("QR_NOT_PHONE_LINK"));

        // A genuine invitation URI built by InvitationRegistry is accepted with the "QR okundu"
        // toast.
        String qr = new InvitationRegistry().create("0123456789abcdef0123456789abcdef",
                "127.0.0.1", 9, 0, System.currentTimeMillis(), 0).toUri();
        qrButton(activity).performClick();
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", qr));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("QR okundu"));
    }

    @Test
    public void oauthReturnLoadsCallbackAndClearsHistoryButRestoredIntentIsSkippedOnce() {
        Intent ret = new Intent(Intent.ACTION_VIEW,
                Uri.parse("com.valvozo.arabamcebimde://auth?code=abc&state=xyz"));
        ActivityController<MainActivity> controller = Page.launch();
        MainActivity activity = controller.get();
        WebView webView = activity.getBridge().getWebView();
        ShadowWebView web = shadowOf(webView);
        // Two history entries exist before the return, so the clearing of history can be observed.
        web.pushEntryToHistory("https://localhost/");
        web.pushEntryToHistory("https://localhost/login");
        // The custom-scheme return maps to the localhost callback path with its query unchanged.
        controller.newIntent(ret);
        String callback = "https://localhost/auth/callback?code=abc&state=xyz";
        assertEquals(callback, web.getLastLoadedUrl());
        // History is cleared only once the callback page finishes loading, not when the load
        // starts, so the login page no longer sits in the back stack.
        assertFalse(web.wasClearHistoryCalled());
        web.getWebViewClient().onPageFinished(webView, callback);
        assertTrue(web.wasClearHistoryCalled());

        // Recreated with the OAuth intent as its launch intent: the bridge's own delivery of it
        // is skipped once, a later one is handled.
        ActivityController<MainActivity> restored = Page.launch(ret, new Bundle());
        ShadowWebView again = shadowOf(restored.get().getBridge().getWebView());
        assertEquals("https://localhost", again.getLastLoadedUrl());
        restored.newIntent(ret);
        // A fresh delivery after that is handled normally and loads the callback.
        assertEquals(callback, again.getLastLoadedUrl());
    }

    @Test
    public void outsideLinksOpenInCustomTabAndOwnLinksStay() {
        MainActivity activity = Page.launch().get();
        WebView webView = activity.getBridge().getWebView();
        ArabamWebViewClient client = (ArabamWebViewClient) shadowOf(webView).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://localhost/garaj")));
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.com/x")));
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://example.com/x", tab.getDataString());
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
    }

    @Test
    public void backGoesThroughHistoryThenToBackground() {
        MainActivity activity = Page.launch().get();
        ShadowWebView web = shadowOf(activity.getBridge().getWebView());
        web.setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // With history, back goes back exactly one page and the task stays in front.
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        web.setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Without history, the task moves to the background instead of finishing, so the activity
        // survives.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
        // Drains work still posted on the main looper before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
