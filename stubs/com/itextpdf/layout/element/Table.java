/*
 * Replacement of the iText 7 layout calls that BorangGeledah makes (iText is not to be used here); the work is
 * handed on to OpenPDF (com.github.librepdf:openpdf).
 */
package com.itextpdf.layout.element;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPTable;

import java.util.ArrayList;
import java.util.List;

/** A table as wide as the page, whose columns share the width in the proportions given. */
public class Table extends AbstractElement<Table> {
    private final float[] columnWidths;
    private final List<Cell> cells = new ArrayList<>();

    public Table(float[] columnWidths) {
        this.columnWidths = columnWidths;
    }

    public Table addCell(Cell cell) {
        cell.parent = this;
        cells.add(cell);
        return this;
    }

    public PdfPTable toPdf() {
        PdfPTable table = new PdfPTable(columnWidths);
        table.setWidthPercentage(100);
        if (horizontalAlignment != null) {
            table.setHorizontalAlignment(horizontalAlignment.pdfAlignment);
        }
        for (Cell cell : cells) {
            table.addCell(cell.toPdf());
        }
        // A row left short by row spans is filled with empty cells, as an unfinished row is not drawn otherwise.
        table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
        table.completeRow();
        return table;
    }
}
