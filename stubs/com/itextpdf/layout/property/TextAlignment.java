/*
 * Replacement of the iText 7 layout calls that BorangGeledah makes (iText is not to be used here); the work is
 * handed on to OpenPDF (com.github.librepdf:openpdf).
 */
package com.itextpdf.layout.property;

import com.lowagie.text.Element;

public enum TextAlignment {
    LEFT(Element.ALIGN_LEFT), CENTER(Element.ALIGN_CENTER), RIGHT(Element.ALIGN_RIGHT);

    public final int pdfAlignment;

    TextAlignment(int pdfAlignment) {
        this.pdfAlignment = pdfAlignment;
    }
}
