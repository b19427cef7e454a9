/*
 * STAND-IN for the device's WebView provider, as a Robolectric shadow: Robolectric's ShadowWebView
 * with the one thing it lacks, the WebView's class loader, in which androidx.webkit finds the
 * support-library glue (org.chromium.support_lib_glue.SupportLibReflectionUtil in stubs/). Named
 * in src/test/resources/robolectric.properties so that every test and the host run get it.
 */
package com.valvozo.arabamcebimde.host;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowWebViewGlue extends ShadowWebView {

    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return ShadowWebViewGlue.class.getClassLoader();
    }
}
