/*
 * Stand-in for the Morpho fingerprint sensor and its SDK (a device that cannot be had here). See MorphoDevice for how
 * the sensor takes its input on this machine.
 */
package com.morpho.morphosmart.sdk;

public enum DetectionMode {
    MORPHO_ENROLL_DETECT_MODE(1),
    MORPHO_FORCE_FINGER_ON_TOP_DETECT_MODE(2);

    private final int value;

    DetectionMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
