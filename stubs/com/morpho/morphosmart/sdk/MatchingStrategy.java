/*
 * Stand-in for the Morpho fingerprint sensor and its SDK (a device that cannot be had here). See MorphoDevice for how
 * the sensor takes its input on this machine.
 */
package com.morpho.morphosmart.sdk;

public enum MatchingStrategy {
    MORPHO_STANDARD_MATCHING_STRATEGY(0);

    private final int value;

    MatchingStrategy(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
