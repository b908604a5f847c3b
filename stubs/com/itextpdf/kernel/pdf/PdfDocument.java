/*
 * Replacement of the iText 7 layout calls that BorangGeledah makes (iText is not to be used here); the work is
 * handed on to OpenPDF (com.github.librepdf:openpdf).
 */
package com.itextpdf.kernel.pdf;

import com.lowagie.text.PageSize;

/** An A4 PDF written to the writer's stream; it opens when the layout Document starts on it. */
public class PdfDocument {
    private final com.lowagie.text.Document document = new com.lowagie.text.Document(PageSize.A4, 36, 36, 36, 36);

    public PdfDocument(PdfWriter writer) {
        com.lowagie.text.pdf.PdfWriter.getInstance(document, writer.outputStream);
    }

    public com.lowagie.text.Document open() {
        if (!document.isOpen()) {
            document.open();
        }
        return document;
    }
}
