/*
 * Stand-in for a WSQ fingerprint image encoder (no served package encodes WSQ). It is NOT a WSQ codec: it writes the
 * bitmap's width, height and grey pixels, uncompressed, between WSQ's start (FF A0) and end (FF A1) markers.
 */
package com.gemalto.wsq;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WSQEncoder {
    private final Bitmap bitmap;

    public WSQEncoder(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public byte[] encode() {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xFF);
        out.write(0xA0);
        out.write(w >> 8);
        out.write(w);
        out.write(h >> 8);
        out.write(h);
        for (int p : pixels) {
            out.write((((p >> 16) & 0xFF) * 30 + ((p >> 8) & 0xFF) * 59 + (p & 0xFF) * 11) / 100);
        }
        out.write(0xFF);
        out.write(0xA1);
        return out.toByteArray();
    }
}
