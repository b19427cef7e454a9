/*
 * The app's start on this machine: MainActivity under Robolectric, on the device stand-ins of this
 * folder (keystore, WebView glue). It prints what the app shows; given a car's pairing QR text it
 * scans it through the app's own QR button, waits for the pairing and prints what the page would
 * receive from getStatus and listTrustedCars. Not a test (its name escapes surefire's patterns):
 *   mvn -o test -Dtest=AppHost -Dqr='<QR text the car stand-in printed>'
 */
package com.valvozo.arabamcebimde.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belranor.pro.phonehub.link.stub.StandInAndroidKeyStore;
import com.getcapacitor.Bridge;
import com.valvozo.arabamcebimde.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        StandInAndroidKeyStore.install();
        MainActivity activity = Page.launch().get();
        Bridge bridge = activity.getBridge();
        System.out.println("[app] page: " + bridge.getWebView().getUrl());
        System.out.println("[app] plugin: " + bridge.getPlugin("ArabamPhoneLink").getInstance().getClass().getName());
        TextView button = null;
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof TextView) button = (TextView) content.getChildAt(i);
        }
        System.out.println("[app] button: \"" + button.getText() + "\""
                + (button.getVisibility() == View.VISIBLE ? " shown" : " hidden"));
        String qr = System.getProperty("qr");
        if (qr == null || qr.isEmpty()) return;

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        button.performClick();
        ShadowActivity shadow = shadowOf(activity);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", qr));
        System.out.println("[app] toast: " + ShadowToast.getTextOfLatestToast());
        // The LAN hint answers at once; the beacon step alone may take 6 s.
        JSONObject status = Page.call(activity, "getStatus", null);
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
            String state = status.getJSONObject("data").getString("state");
            if (state.equals("CONNECTED") || state.equals("FAILED")) break;
            Thread.sleep(200);
            status = Page.call(activity, "getStatus", null);
        }
        System.out.println("[app] getStatus: " + status);
        System.out.println("[app] listTrustedCars: " + Page.call(activity, "listTrustedCars", null));
    }
}
