/*
 * Replacement of the iText 7 layout calls that BorangGeledah makes (iText is not to be used here); the work is
 * handed on to OpenPDF (com.github.librepdf:openpdf).
 */
package com.itextpdf.layout.element;

import com.itextpdf.io.image.ImageData;
import com.lowagie.text.ExceptionConverter;

import java.io.IOException;

/** An image drawn at the width and height set on it. */
public class Image {
    private final ImageData data;
    private Float width, height;

    public Image(ImageData data) {
        this.data = data;
    }

    public Image setWidth(float width) {
        this.width = width;
        return this;
    }

    public Image setHeight(float height) {
        this.height = height;
        return this;
    }

    com.lowagie.text.Image toPdf() {
        try {
            com.lowagie.text.Image image = com.lowagie.text.Image.getInstance(data.getData());
            float w = width != null ? width : image.getWidth();
            float h = height != null ? height : image.getHeight();
            image.scaleAbsolute(w, h);
            return image;
        } catch (IOException e) {
            throw new ExceptionConverter(e);
        }
    }
}
