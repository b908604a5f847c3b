/*
 * Stand-in for the Morpho fingerprint sensor and its SDK (a device that cannot be had here). See MorphoDevice for how
 * the sensor takes its input on this machine.
 */
package com.morpho.morphosmart.sdk;

public enum TemplateType {
    MORPHO_PK_ISO_FMR(".iso-fmr"), MORPHO_PK_MAT_NORM(".pkmat-norm");

    private final String extension;

    TemplateType(String extension) {
        this.extension = extension;
    }

    public String getExtension() {
        return extension;
    }
}
