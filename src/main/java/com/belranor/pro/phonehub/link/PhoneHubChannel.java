/*
 * The byte pipe a LinkSession runs over: a LAN TCP socket (LanClientConnector.connect) or a
 * Bluetooth RFCOMM socket (BluetoothChannel). The session only needs the two streams and a way to
 * drop the pipe without caring whether closing failed.
 */
package com.belranor.pro.phonehub.link;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Telefon ile araç arasındaki çift yönlü bayt kanalı. */
public interface PhoneHubChannel {

    InputStream input() throws IOException;

    OutputStream output() throws IOException;

    /** Kanalı kapatır; kapatma hatası yutulur. */
    void closeQuietly();
}
