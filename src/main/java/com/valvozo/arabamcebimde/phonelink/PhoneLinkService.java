/*
 * A foreground service that keeps the process alive while the link is wanted and shows an ongoing
 * notification with status text and a disconnect action. The static sync method is the entry
 * point: through the static running reference it stops the live instance, updates its
 * notification, or starts the service. onStartCommand goes to the foreground at once and stops
 * again if PhoneLinkClient no longer wants it. The disconnect action on the notification comes
 * back through onStartCommand and is handed to the client.
 */
package com.valvozo.arabamcebimde.phonelink;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.valvozo.arabamcebimde.MainActivity;
import com.valvozo.arabamcebimde.R;

public final class PhoneLinkService extends Service {

    static final String ACTION_DISCONNECT =
            "com.valvozo.arabamcebimde.phonelink.DISCONNECT";

    private static final String CHANNEL_ID = "phonelink";
    private static final int NOTIFICATION_ID = 4711;
    private static final String EXTRA_TEXT = "text";

    /**
     * The live instance, set in onCreate. onDestroy clears it only if it still points to this
     * instance, so an old instance's teardown cannot wipe a newer one.
     */
    private static volatile PhoneLinkService running;

    /**
     * Returns false only when starting the service throws, for example when the platform refuses a
     * start from the background.
     */
    static boolean sync(Context context, boolean wanted, String text) {
        PhoneLinkService service = running;
        if (!wanted) {
            if (service != null) {
                service.stopNow();
            }
            return true;
        }
        // A running instance has its notification replaced in place instead of being started
        // again.
        if (service != null) {
            service.show(text);
            return true;
        }
        try {
            ContextCompat.startForegroundService(context,
                    new Intent(context, PhoneLinkService.class).putExtra(EXTRA_TEXT, text));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        // Notification channels exist only from API 26; creating a channel whose id already exists
        // keeps that channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, "Araç bağlantısı", NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_DISCONNECT.equals(intent.getAction())) {
            PhoneLinkClient.get(this).disconnectByUser();
            return START_NOT_STICKY;
        }
        String text = intent == null ? null : intent.getStringExtra(EXTRA_TEXT);
        // A service started through startForegroundService must enter the foreground promptly, so
        // this happens before the wanted check. The connected-device type is passed only on API 29
        // and later.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, build(text),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE : 0);
        // If the link stopped being wanted between sync and this start, the service is removed
        // right away.
        if (!PhoneLinkClient.get(this).foregroundWanted()) {
            stopNow();
        }
        // The system will not recreate the service after a kill; sync starts it again when needed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void show(String text) {
        // Posting under the same id replaces the foreground notification; setOnlyAlertOnce and
        // setSilent keep updates quiet.
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.notify(NOTIFICATION_ID, build(text));
        }
    }

    private void stopNow() {
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private Notification build(String text) {
        // Request codes 0 and 1 keep the two PendingIntents separate. SINGLE_TOP reuses the
        // activity if it is already on top.
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE);
        PendingIntent disconnect = PendingIntent.getService(this, 1,
                new Intent(this, PhoneLinkService.class).setAction(ACTION_DISCONNECT),
                PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle("Phone Link")
                .setContentText(text == null ? "Araca bağlanılıyor…" : text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentIntent(open)
                .addAction(0, "Bağlantıyı kes", disconnect)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .build();
    }
}
