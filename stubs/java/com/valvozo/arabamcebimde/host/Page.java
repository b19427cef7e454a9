/*
 * STAND-IN for the owner's web app and the device around MainActivity: it starts the activity as
 * the launcher does (with a WebView package installed, which Capacitor checks) and calls the
 * ArabamPhoneLink plugin the way the page's Capacitor bridge does, by posting its message to the
 * "androidBridge" listener through the WebView glue stand-in and reading the reply the app posts
 * back. Robolectric's main looper is paused, so waiting for a reply runs it.
 */
package com.valvozo.arabamcebimde.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.valvozo.arabamcebimde.MainActivity;
import com.valvozo.arabamcebimde.phonelink.PhoneLinkClient;
import com.valvozo.arabamcebimde.phonelink.proxy.ProxyIntegration;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class Page {

    private static final AtomicInteger CALLBACK_IDS = new AtomicInteger();
    /** Every reply the app posted, in order; a reply may answer an earlier call. */
    private static final List<JSONObject> REPLIES = new ArrayList<>();

    private Page() {
    }

    public static ActivityController<MainActivity> launch() {
        return launch(null, null);
    }

    /** Launches with {@code intent}, or recreates from {@code saved} when that is not null. */
    public static ActivityController<MainActivity> launch(Intent intent, Bundle saved) {
        newProcess();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent);
        return saved == null ? controller.setup() : controller.setup(saved);
    }

    /**
     * Robolectric keeps one class loader for many tests, so the app's process-wide singletons
     * would outlive a launch: the link of the last one is ended and every non-final static field
     * of the Phone Link classes starts empty again, as in a new process.
     */
    public static void newProcess() {
        try {
            Field client = PhoneLinkClient.class.getDeclaredField("instance");
            client.setAccessible(true);
            if (client.get(null) != null) ((PhoneLinkClient) client.get(null)).disconnectByUser();
            ProxyIntegration.onClosed();
            for (String c : new String[] {"PhoneLinkClient", "PhoneLinkFiles", "PhoneLinkService",
                    "PhoneLinkBluetooth", "AracAgi", "proxy.ProxyIntegration"}) {
                for (Field f : Class.forName("com.valvozo.arabamcebimde.phonelink." + c)
                        .getDeclaredFields()) {
                    if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
                    f.setAccessible(true);
                    f.set(null, f.getType() == long.class ? (Object) 0L : null);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a plugin method from the app's own page and waits for its answer. */
    public static JSONObject call(MainActivity activity, String method, JSONObject options)
            throws Exception {
        return await(post(activity, method, options));
    }

    /**
     * Posts the call as a page at {@code origin} does and returns its callback id; the plugin
     * thread is held until the post returns, as Capacitor keeps the reply proxy only then.
     */
    public static String post(MainActivity activity, String origin, String method,
            JSONObject options) throws Exception {
        String id = String.valueOf(CALLBACK_IDS.incrementAndGet());
        JSONObject message = new JSONObject().put("type", "message").put("callbackId", id)
                .put("pluginId", "ArabamPhoneLink").put("methodName", method)
                .put("options", options == null ? new JSONObject() : options);
        CountDownLatch posted = new CountDownLatch(1);
        activity.getBridge().execute(() -> {
            try {
                posted.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        try {
            if (!SupportLibReflectionUtil.postFromPage("androidBridge", origin, message.toString(),
                    reply -> {
                        synchronized (REPLIES) {
                            REPLIES.add(parse(reply));
                        }
                    })) {
                throw new IllegalStateException("the bridge registered no message listener");
            }
        } finally {
            posted.countDown();
        }
        return id;
    }

    public static String post(MainActivity activity, String method, JSONObject options)
            throws Exception {
        URI local = new URI(activity.getBridge().getLocalUrl());
        return post(activity, local.getScheme() + "://" + local.getAuthority(), method, options);
    }

    /** The reply to a call, running the main looper while waiting (10 s at most). */
    public static JSONObject await(String callbackId) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (REPLIES) {
                for (JSONObject r : REPLIES) {
                    if (callbackId.equals(r.optString("callbackId"))) {
                        REPLIES.remove(r);
                        return r;
                    }
                }
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no reply to call " + callbackId);
    }

    private static JSONObject parse(String reply) {
        try {
            return new JSONObject(reply);
        } catch (Exception e) {
            throw new IllegalStateException(reply, e);
        }
    }
}
