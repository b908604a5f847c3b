/*
 * Replacement of the iText 7 layout calls that BorangGeledah makes (iText is not to be used here); the work is
 * handed on to OpenPDF (com.github.librepdf:openpdf).
 */
package com.itextpdf.layout.element;

import com.itextpdf.layout.border.Border;
import com.itextpdf.layout.property.HorizontalAlignment;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;

import java.util.ArrayList;
import java.util.List;

/** A table cell spanning rowspan rows and colspan columns, holding paragraphs and images. */
public class Cell extends AbstractElement<Cell> {
    private final int rowspan, colspan;
    private final List<Object> content = new ArrayList<>();

    public Cell() {
        this(1, 1);
    }

    public Cell(int rowspan, int colspan) {
        this.rowspan = rowspan;
        this.colspan = colspan;
    }

    public Cell add(Paragraph paragraph) {
        paragraph.parent = this;
        content.add(paragraph);
        return this;
    }

    public Cell add(Image image) {
        content.add(image);
        return this;
    }

    PdfPCell toPdf() {
        PdfPCell cell = new PdfPCell();
        cell.setRowspan(rowspan);
        cell.setColspan(colspan);
        if (border == Border.NO_BORDER) {
            cell.setBorder(Rectangle.NO_BORDER);
        }
        if (backgroundColor != null) {
            cell.setBackgroundColor(backgroundColor.toAwt());
        }
        for (Object element : content) {
            if (element instanceof Paragraph) {
                cell.addElement(((Paragraph) element).toPdf());
            } else {
                com.lowagie.text.Image image = ((Image) element).toPdf();
                image.setAlignment((horizontalAlignment != null ? horizontalAlignment : HorizontalAlignment.LEFT).pdfAlignment);
                cell.addElement(image);
            }
        }
        return cell;
    }
}
