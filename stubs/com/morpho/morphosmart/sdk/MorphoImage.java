/*
 * Stand-in for the Morpho fingerprint sensor and its SDK (a device that cannot be had here). See MorphoDevice for how
 * the sensor takes its input on this machine.
 */
package com.morpho.morphosmart.sdk;

/** A live image from the sensor: one grey byte a pixel, row by row. */
public class MorphoImage {
    private final int width, height;
    private final byte[] image;

    MorphoImage(int width, int height, byte[] image) {
        this.width = width;
        this.height = height;
        this.image = image;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public byte[] getImage() {
        return image;
    }
}
