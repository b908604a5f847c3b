/*
 * Stand-in for the Morpho fingerprint sensor and its SDK (a device that cannot be had here). See MorphoDevice for how
 * the sensor takes its input on this machine.
 */
package com.morpho.morphosmart.sdk;

public enum CallbackMask {
    MORPHO_CALLBACK_COMMAND_CMD(1),
    MORPHO_CALLBACK_IMAGE_CMD(2),
    MORPHO_CALLBACK_CODEQUALITY(4),
    MORPHO_CALLBACK_DETECTQUALITY(8);

    private final int value;

    CallbackMask(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
