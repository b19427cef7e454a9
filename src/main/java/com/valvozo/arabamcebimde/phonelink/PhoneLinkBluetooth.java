/*
 * Opens an RFCOMM connection to the phone hub service on the first reachable Bluetooth address
 * recorded for a vehicle, reporting each outcome through Kayit with a short label. A missing
 * permission, a disabled adapter or no recorded address ends the attempt before any socket is
 * created.
 */
package com.valvozo.arabamcebimde.phonelink;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.belranor.phonehub.protocol.PhoneHubUuid;
import com.belranor.pro.phonehub.link.BluetoothChannel;

import java.io.IOException;
import java.util.List;

/** Araca Bluetooth RFCOMM ile bağlanır. */
final class PhoneLinkBluetooth {
    /**
     * Gets a label and whether that step succeeded, with one call per early failure or per address
     * tried.
     */
    interface Kayit { void kaydet(String etiket, boolean ok); }

    private PhoneLinkBluetooth() { }

    /**
     * Time of the last connect attempt, set just before connect so it is recorded even when the
     * attempt fails.
     */
    private static volatile long sonDeneme;

    static long sonDenemeMs() { return sonDeneme; }

    static BluetoothChannel baglan(Context ctx, String aracFp, Kayit kayit) {
        // BLUETOOTH_CONNECT is checked only from API 31; earlier versions skip the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ctx.checkSelfPermission(
                android.Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            kayit.kaydet("bt-izin-yok", false);
            return null;
        }
        BluetoothManager bm = ctx.getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = bm == null ? null : bm.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            kayit.kaydet("bt-kapali", false);
            return null;
        }

        // Yalnız bu araca kayıtlı adresler sırayla denenir.
        List<String> adresler = AracVarligi.adreslerOf(ctx, aracFp);
        if (adresler.isEmpty()) {
            kayit.kaydet("bt-kayit-yok", false);
            return null;
        }
        for (String mac : adresler) {
            BluetoothSocket socket = null;
            try {
                BluetoothDevice dev = adapter.getRemoteDevice(mac);
                socket = dev.createRfcommSocketToServiceRecord(PhoneHubUuid.serviceUuid());
                sonDeneme = System.currentTimeMillis();
                socket.connect();
                kayit.kaydet("bt", true);
                // The connected socket is handed to the channel, and the remaining addresses are
                // not tried.
                return new BluetoothChannel(socket);
            } catch (IOException | RuntimeException e) {
                // A failed socket is closed before the next address, and each failing address logs
                // its own false bt entry.
                if (socket != null) {
                    try { socket.close(); } catch (IOException ignored) {}
                }
                kayit.kaydet("bt", false);
            }
        }
        return null;
    }
}
