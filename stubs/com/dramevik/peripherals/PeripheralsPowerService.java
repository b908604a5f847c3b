/*
 * Stand-in for the handheld's peripherals-power service (a device): it reports the fingerprint switch and the USB
 * role set on it (role 1: the handheld is the USB host; role 2: it is a USB device, for example on a PC).
 */
package com.dramevik.peripherals;

public class PeripheralsPowerService extends PeripheralsPowerInterface.Stub {
    public volatile boolean fingerPrintSwitch = true;
    public volatile int usbRole = 1;

    @Override
    public boolean getFingerPrintSwitch() {
        return fingerPrintSwitch;
    }

    @Override
    public int getUSBRole() {
        return usbRole;
    }
}
