/*
 * PhoneHubChannel over a connected Bluetooth RFCOMM socket; PhoneLinkBluetooth hands it the socket
 * once connect() has succeeded, so this class never connects by itself.
 */
package com.belranor.pro.phonehub.link;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Bağlı RFCOMM soketi üzerinde kanal. */
public final class BluetoothChannel implements PhoneHubChannel {

    private final BluetoothSocket socket;

    public BluetoothChannel(BluetoothSocket socket) {
        this.socket = socket;
    }

    @Override
    public InputStream input() throws IOException {
        return socket.getInputStream();
    }

    @Override
    public OutputStream output() throws IOException {
        return socket.getOutputStream();
    }

    @Override
    public void closeQuietly() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // Kapanırken hata önemsiz.
        }
    }
}
