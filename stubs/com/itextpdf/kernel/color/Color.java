/*
 * Replacement of the iText 7 layout calls that BorangGeledah makes (iText is not to be used here); the work is
 * handed on to OpenPDF (com.github.librepdf:openpdf).
 */
package com.itextpdf.kernel.color;

public class Color {
    public static final Color LIGHT_GRAY = new Color(192, 192, 192);

    private final java.awt.Color rgb;

    public Color(int red, int green, int blue) {
        rgb = new java.awt.Color(red, green, blue);
    }

    public java.awt.Color toAwt() {
        return rgb;
    }
}
