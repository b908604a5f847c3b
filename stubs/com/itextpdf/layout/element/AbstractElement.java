/*
 * Replacement of the iText 7 layout calls that BorangGeledah makes (iText is not to be used here); the work is
 * handed on to OpenPDF (com.github.librepdf:openpdf).
 */
package com.itextpdf.layout.element;

import com.itextpdf.kernel.color.Color;
import com.itextpdf.layout.border.Border;
import com.itextpdf.layout.property.HorizontalAlignment;
import com.itextpdf.layout.property.TextAlignment;
import com.lowagie.text.Font;

/**
 * The style setters shared by Paragraph, Cell and Table. Font size, bold, italic, underline and text alignment that an
 * element leaves unset come from the cell or table that holds it.
 */
public abstract class AbstractElement<T extends AbstractElement<T>> {
    private static final float DEFAULT_FONT_SIZE = 12;

    AbstractElement<?> parent;
    private Float fontSize;
    private boolean bold, italic, underline;
    private TextAlignment textAlignment;
    HorizontalAlignment horizontalAlignment;
    Border border;
    Color backgroundColor;

    public T setFontSize(float fontSize) {
        this.fontSize = fontSize;
        return self();
    }

    public T setBold() {
        bold = true;
        return self();
    }

    public T setItalic() {
        italic = true;
        return self();
    }

    public T setUnderline() {
        underline = true;
        return self();
    }

    public T setTextAlignment(TextAlignment textAlignment) {
        this.textAlignment = textAlignment;
        return self();
    }

    public T setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
        return self();
    }

    public T setBorder(Border border) {
        this.border = border;
        return self();
    }

    public T setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
        return self();
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    Font font() {
        int style = (bold() ? Font.BOLD : 0) | (italic() ? Font.ITALIC : 0) | (underline() ? Font.UNDERLINE : 0);
        return new Font(Font.HELVETICA, fontSize(), style);
    }

    private float fontSize() {
        return fontSize != null ? fontSize : parent != null ? parent.fontSize() : DEFAULT_FONT_SIZE;
    }

    private boolean bold() {
        return bold || parent != null && parent.bold();
    }

    private boolean italic() {
        return italic || parent != null && parent.italic();
    }

    private boolean underline() {
        return underline || parent != null && parent.underline();
    }

    TextAlignment textAlignment() {
        return textAlignment != null ? textAlignment : parent != null ? parent.textAlignment() : TextAlignment.LEFT;
    }
}
