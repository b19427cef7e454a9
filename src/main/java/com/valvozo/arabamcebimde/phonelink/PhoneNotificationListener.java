/*
 * Gets every notification posted on the phone and forwards suitable ones to the car through
 * PhoneLinkClient as a JSON message. The client's readiness is checked first.
 * NotificationRelayPolicy then filters by source package, category, messaging style, ongoing state
 * and group-summary flag, and builds a payload with title, text and app label; only a non-null
 * payload is relayed.
 */
package com.valvozo.arabamcebimde.phonelink;

import android.app.Notification;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

public final class PhoneNotificationListener extends NotificationListenerService {

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (sbn == null) return;
        PhoneLinkClient client = PhoneLinkClient.get(this);
        if (!client.canRelayNotification()) return;
        Notification n = sbn.getNotification();
        if (n == null) return;

        Bundle extras = n.extras;
        // Messaging-style notifications are recognised by their EXTRA_MESSAGES list.
        boolean messagingStyle = extras != null && extras.containsKey(Notification.EXTRA_MESSAGES);
        boolean groupSummary = (n.flags & Notification.FLAG_GROUP_SUMMARY) != 0;

        if (!NotificationRelayPolicy.isRelayable(sbn.getPackageName(), getPackageName(), n.category,
                messagingStyle, sbn.isOngoing(), groupSummary)) {
            return;
        }
        if (extras == null) return;
        String json = NotificationRelayPolicy.buildPost(
                client.nextNotificationMessageId(),
                sbn.getKey(),
                sbn.getPackageName(),
                appLabel(sbn.getPackageName()),
                extras.getCharSequence(Notification.EXTRA_TITLE),
                extras.getCharSequence(Notification.EXTRA_TEXT));
        if (json != null) {
            client.relayNotification(json);
        }
    }

    /**
     * Returns null when the package cannot be found or the lookup fails, so the payload is built
     * without a label.
     */
    private CharSequence appLabel(String pkg) {
        try {
            PackageManager pm = getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
            return pm.getApplicationLabel(info);
        } catch (Exception ignored) {
            return null;
        }
    }
}
