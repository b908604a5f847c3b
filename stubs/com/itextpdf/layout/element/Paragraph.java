/*
 * Replacement of the iText 7 layout calls that BorangGeledah makes (iText is not to be used here); the work is
 * handed on to OpenPDF (com.github.librepdf:openpdf).
 */
package com.itextpdf.layout.element;

public class Paragraph extends AbstractElement<Paragraph> {
    private final String text;

    public Paragraph(String text) {
        this.text = text;
    }

    public com.lowagie.text.Paragraph toPdf() {
        com.lowagie.text.Paragraph paragraph = new com.lowagie.text.Paragraph(text, font());
        paragraph.setAlignment(textAlignment().pdfAlignment);
        return paragraph;
    }
}
