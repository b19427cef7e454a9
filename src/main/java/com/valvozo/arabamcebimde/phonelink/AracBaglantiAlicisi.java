/*
 * Listens for Bluetooth link-level connection broadcasts and, when AracVarligi has the connecting
 * device's address recorded for a vehicle, starts an automatic connection to that vehicle tagged
 * acl.
 */
package com.valvozo.arabamcebimde.phonelink;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** ACL bağlantısı kayıtlı bir araca aitse otomatik bağlantıyı başlatır. */
public final class AracBaglantiAlicisi extends BroadcastReceiver {

    @Override public void onReceive(Context context, Intent intent) {
        if (!BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) return;
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        final String address;
        try {
            // Reading the address can throw SecurityException, which drops the event; a null
            // device gives a null address, which aracOf maps to no vehicle.
            address = device == null ? null : device.getAddress();
        } catch (SecurityException ignored) {
            // Adres okunamıyor: olay yok sayılır.
            return;
        }
        String fp = AracVarligi.aracOf(context, address);
        if (fp != null) {
            PhoneLinkClient.get(context).otomatikBaglan(fp, "acl");
        }
    }
}
