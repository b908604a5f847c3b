/*
 * Replacement of the iText 7 layout calls that BorangGeledah makes (iText is not to be used here); the work is
 * handed on to OpenPDF (com.github.librepdf:openpdf).
 */
package com.itextpdf.io.image;

/** Encoded image bytes (PNG or JPEG). */
public class ImageData {
    final byte[] bytes;

    ImageData(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getData() {
        return bytes;
    }
}
