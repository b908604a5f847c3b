/*
 * Replacement of the iText 7 layout calls that BorangGeledah makes (iText is not to be used here); the work is
 * handed on to OpenPDF (com.github.librepdf:openpdf).
 */
package com.itextpdf.layout;

import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.layout.element.AreaBreak;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.ExceptionConverter;

public class Document {
    private final com.lowagie.text.Document document;

    public Document(PdfDocument pdfDocument) {
        document = pdfDocument.open();
    }

    public Document add(Paragraph paragraph) {
        return add(paragraph.toPdf());
    }

    public Document add(Table table) {
        return add(table.toPdf());
    }

    /** Starts a new page. */
    public Document add(AreaBreak areaBreak) {
        document.newPage();
        return this;
    }

    private Document add(Element element) {
        try {
            document.add(element);
        } catch (DocumentException e) {
            throw new ExceptionConverter(e);
        }
        return this;
    }

    /** Writes the document out and closes the stream. */
    public void close() {
        document.close();
    }
}
