/*
 * The Bluetooth RFCOMM service UUID under which the car publishes the phone-hub link. Both sides
 * must use this same value: the car listens on it and the phone looks it up in the car's SDP
 * records.
 */
package com.belranor.phonehub.protocol;

import java.util.UUID;

/** Phone hub RFCOMM servis kimliği. */
public final class PhoneHubUuid {

    private static final UUID SERVICE = UUID.fromString("b54894f0-f058-48fe-b63b-ec0e59642fc1");

    private PhoneHubUuid() {}

    public static UUID serviceUuid() {
        return SERVICE;
    }
}
