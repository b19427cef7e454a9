/*
 * STAND-IN for the device's WebView APK: the part of its support-library glue that androidx.webkit
 * reaches through reflection (this class name and createWebViewProviderFactory are the names
 * androidx.webkit 1.12 looks up in the WebView's class loader). Robolectric has no WebView
 * implementation, so without it WEB_MESSAGE_LISTENER is unsupported and the plugin refuses every
 * call with LEGACY_BRIDGE. It speaks only androidx.webkit's own boundary interfaces: it reports
 * WEB_MESSAGE_LISTENER, records the listeners that addWebMessageListener registers, and lets a
 * test or the host run post a message as the page would, collecting what the app posts back.
 * Tests and the host run use it through ShadowWebViewGlue; the app's code never does.
 */
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

import java.lang.reflect.InvocationHandler;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public final class SupportLibReflectionUtil {

    /** Listeners by the JavaScript object name they were registered under. */
    private static final Map<String, InvocationHandler> LISTENERS = new ConcurrentHashMap<>();
    private static final Map<String, WebView> VIEWS = new ConcurrentHashMap<>();

    private SupportLibReflectionUtil() {
    }

    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "getSupportedFeatures":
                    return new String[] {"WEB_MESSAGE_LISTENER"};
                case "createWebView":
                    return provider((WebView) args[0]);
                default:
                    return null;
            }
        };
    }

    private static InvocationHandler provider(WebView view) {
        return (proxy, method, args) -> {
            if (method.getName().equals("addWebMessageListener")) {
                LISTENERS.put((String) args[0], (InvocationHandler) args[2]);
                VIEWS.put((String) args[0], view);
            } else if (method.getName().equals("removeWebMessageListener")) {
                LISTENERS.remove((String) args[0]);
                VIEWS.remove((String) args[0]);
            }
            return null;
        };
    }

    /**
     * Posts {@code data} from the main frame of a page at {@code origin} to the listener named
     * {@code objectName}, as the WebView does on its UI thread; every message the app posts back
     * through the reply proxy goes to {@code replies}. False when no such listener exists.
     */
    public static boolean postFromPage(String objectName, String origin, String data,
            Consumer<String> replies) {
        InvocationHandler listener = LISTENERS.get(objectName);
        if (listener == null) return false;
        InvocationHandler message = (proxy, method, args) -> {
            switch (method.getName()) {
                case "getData":
                    return data;
                case "getPorts":
                    return new InvocationHandler[0];
                case "getSupportedFeatures":
                    return new String[0];
                default:
                    return null;
            }
        };
        Object[] peer = new Object[1];
        InvocationHandler reply = (proxy, method, args) -> {
            switch (method.getName()) {
                case "getOrCreatePeer":
                    synchronized (peer) {
                        if (peer[0] == null) peer[0] = ((Callable<?>) args[0]).call();
                        return peer[0];
                    }
                case "postMessage":
                    replies.accept((String) args[0]);
                    return null;
                case "getSupportedFeatures":
                    return new String[0];
                default:
                    return null;
            }
        };
        BoundaryInterfaceReflectionUtil.castToSuppLibClass(
                WebMessageListenerBoundaryInterface.class, listener)
                .onPostMessage(VIEWS.get(objectName), message, Uri.parse(origin), true, reply);
        return true;
    }
}
