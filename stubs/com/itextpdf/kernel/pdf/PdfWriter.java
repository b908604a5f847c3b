/*
 * Replacement of the iText 7 layout calls that BorangGeledah makes (iText is not to be used here); the work is
 * handed on to OpenPDF (com.github.librepdf:openpdf).
 */
package com.itextpdf.kernel.pdf;

import java.io.OutputStream;

public class PdfWriter {
    final OutputStream outputStream;

    public PdfWriter(OutputStream outputStream) {
        this.outputStream = outputStream;
    }
}
