/*
 * Stand-in for the Morpho fingerprint sensor and its SDK (a device that cannot be had here). See MorphoDevice for how
 * the sensor takes its input on this machine.
 */
package com.morpho.morphosmart.sdk;

public class ResultMatching {
    int matchingScore;

    public int getMatchingScore() {
        return matchingScore;
    }
}
