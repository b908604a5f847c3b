// The handheld's peripherals-power service: whether the fingerprint sensor is powered and the USB role.
package com.dramevik.peripherals;

interface PeripheralsPowerInterface {
    boolean getFingerPrintSwitch();
    int getUSBRole();
}
