/*
 * Stand-in for the Morpho fingerprint sensor and its SDK (a device that cannot be had here). See MorphoDevice for how
 * the sensor takes its input on this machine.
 */
package com.morpho.android.usb;

import android.content.Context;

public class USBManager {
    private static final USBManager INSTANCE = new USBManager();

    public static USBManager getInstance() {
        return INSTANCE;
    }

    /** The stand-in sensor needs no USB permission, so there is nothing to ask for. */
    public void initialize(Context context, String permissionAction, boolean requestPermission) {
    }
}
