/*
 * Replacement of the iText 7 layout calls that BorangGeledah makes (iText is not to be used here); the work is
 * handed on to OpenPDF (com.github.librepdf:openpdf).
 */
package com.itextpdf.layout.border;

public class Border {
    public static final Border NO_BORDER = new Border();

    private Border() {
    }
}
