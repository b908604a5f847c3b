/*
 * Stand-in for the Morpho fingerprint sensor and its SDK (a device that cannot be had here).
 *
 * Its input on this machine is two system properties: "morpho.sensor", the name of the connected sensor (no sensor
 * while it is unset or empty), and "morpho.finger", the image file of the finger now on the sensor (no finger while it
 * is unset or the file cannot be decoded). An acquisition takes ACQUISITION_MS. Its template is a header and a
 * THUMB x THUMB grey thumbnail of the finger image; matching scores the thumbnails' correlation from 0 to 10000.
 */
package com.morpho.morphosmart.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Observer;

public class MorphoDevice {
    public static final String SENSOR_PROPERTY = "morpho.sensor";
    public static final String FINGER_PROPERTY = "morpho.finger";
    static final int ACQUISITION_MS = 500;
    static final int THUMB = 16;
    static final int MATCH_THRESHOLD = 8000;
    private static final byte[] HEADER = {'S', 'T', 'P', 'L'};

    static final int ERR_TIMEOUT = -19;
    static final int ERR_ABORTED = -26;
    static final int ERR_NO_HIT = -8;
    static final int ERR_NOT_AVAILABLE = -72;

    private volatile boolean open, cancelled;
    private MorphoImage image;

    private static String sensorName() {
        return System.getProperty(SENSOR_PROPERTY, "");
    }

    /** Puts the number of connected sensors into the Integer given, as the callers read it back from that object. */
    public int initUsbDevicesNameEnum(Integer nbUsbDevice) {
        try {
            Field value = Integer.class.getDeclaredField("value");
            value.setAccessible(true);
            value.setInt(nbUsbDevice, sensorName().isEmpty() ? 0 : 1);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return -1;
        }
        return 0;
    }

    public String getUsbDeviceName(int index) {
        return index == 0 ? sensorName() : "";
    }

    public int openUsbDevice(String sensorName, int timeOut) {
        open = !sensorName.isEmpty() && sensorName.equals(sensorName());
        return open ? 0 : ERR_NOT_AVAILABLE;
    }

    public int cancelLiveAcquisition() {
        cancelled = true;
        return 0;
    }

    public int closeDevice() {
        cancelled = true;
        open = false;
        return 0;
    }

    public int capture(int timeOut, int acquisitionThreshold, int advancedSecurityLevelsRequired, int fingerNumber,
                       TemplateType templateType, TemplateFVPType templateFVPType, int maxSizeTemplate,
                       EnrollmentType enrollType, LatentDetection latentDetection, Coder coder, int detectModeChoice,
                       CompressionAlgorithm compressAlgo, int compressRate, TemplateList templateList,
                       int callbackCmd, Observer observer) {
        int ret = acquire(callbackCmd, observer);
        if (ret == 0) {
            Template template = new Template();
            template.setData(template(image));
            templateList.putTemplate(template);
        }
        return ret;
    }

    /** Returns 0 with the score when the live finger matches a template of the list, else ERR_NO_HIT. */
    public int verify(int timeOut, int far, Coder coder, int detectModeChoice, int matchingStrategy,
                      TemplateList templateList, int callbackCmd, Observer observer, ResultMatching resultMatching) {
        int ret = acquire(callbackCmd, observer);
        if (ret != 0) {
            return ret;
        }
        byte[] live = template(image);
        int best = 0;
        for (int i = 0; i < templateList.getNbTemplate(); i++) {
            best = Math.max(best, score(live, templateList.getTemplate(i).getData()));
        }
        if (best < MATCH_THRESHOLD) {
            return ERR_NO_HIT;
        }
        resultMatching.matchingScore = best;
        return 0;
    }

    private int acquire(int callbackCmd, Observer observer) {
        if (!open) {
            return ERR_NOT_AVAILABLE;
        }
        cancelled = false;
        report(observer, callbackCmd, CallbackMask.MORPHO_CALLBACK_COMMAND_CMD, "Letakkan jari di pengimbas");
        long end = System.currentTimeMillis() + ACQUISITION_MS;
        while (System.currentTimeMillis() < end && !cancelled) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                cancelled = true;
            }
        }
        if (cancelled || !open) {
            return ERR_ABORTED;
        }
        String file = System.getProperty(FINGER_PROPERTY, "");
        Bitmap finger = file.isEmpty() ? null : BitmapFactory.decodeFile(file);
        if (finger == null) {
            return ERR_TIMEOUT;
        }
        int w = finger.getWidth(), h = finger.getHeight();
        int[] pixels = new int[w * h];
        finger.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] grey = new byte[w * h];
        long sum = 0, sumSquares = 0;
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int g = (((p >> 16) & 0xFF) * 30 + ((p >> 8) & 0xFF) * 59 + (p & 0xFF) * 11) / 100;
            grey[i] = (byte) g;
            sum += g;
            sumSquares += (long) g * g;
        }
        image = new MorphoImage(w, h, grey);
        report(observer, callbackCmd, CallbackMask.MORPHO_CALLBACK_IMAGE_CMD, image);
        // The quality is the image's contrast: a standard deviation of 64 grey levels or more counts as 100.
        double mean = (double) sum / grey.length;
        int quality = (int) Math.min(100, Math.sqrt(Math.max(0, (double) sumSquares / grey.length - mean * mean)) * 100 / 64);
        report(observer, callbackCmd, CallbackMask.MORPHO_CALLBACK_CODEQUALITY, quality);
        report(observer, callbackCmd, CallbackMask.MORPHO_CALLBACK_DETECTQUALITY, quality);
        report(observer, callbackCmd, CallbackMask.MORPHO_CALLBACK_COMMAND_CMD, "Angkat jari");
        return 0;
    }

    private static void report(Observer observer, int callbackCmd, CallbackMask type, Object message) {
        if (observer != null && (callbackCmd & type.getValue()) != 0) {
            observer.update(null, new CallbackMessage(type.getValue(), message));
        }
    }

    /** The header, then the mean grey level of each of THUMB x THUMB blocks of the image. */
    static byte[] template(MorphoImage image) {
        byte[] template = Arrays.copyOf(HEADER, HEADER.length + THUMB * THUMB);
        int w = image.getWidth(), h = image.getHeight();
        byte[] grey = image.getImage();
        for (int by = 0; by < THUMB; by++) {
            for (int bx = 0; bx < THUMB; bx++) {
                int x0 = bx * w / THUMB, x1 = Math.max(x0 + 1, (bx + 1) * w / THUMB);
                int y0 = by * h / THUMB, y1 = Math.max(y0 + 1, (by + 1) * h / THUMB);
                long sum = 0;
                for (int y = y0; y < y1; y++) {
                    for (int x = x0; x < x1; x++) {
                        sum += grey[y * w + x] & 0xFF;
                    }
                }
                template[HEADER.length + by * THUMB + bx] = (byte) (sum / ((long) (x1 - x0) * (y1 - y0)));
            }
        }
        return template;
    }

    /** The correlation of two templates' thumbnails, 0 (none, negative, flat or a foreign template) to 10000 (the same). */
    static int score(byte[] a, byte[] b) {
        if (b == null || b.length != a.length || !Arrays.equals(HEADER, Arrays.copyOf(b, HEADER.length))) {
            return 0;
        }
        int n = THUMB * THUMB;
        double meanA = 0, meanB = 0;
        for (int i = 0; i < n; i++) {
            meanA += a[HEADER.length + i] & 0xFF;
            meanB += b[HEADER.length + i] & 0xFF;
        }
        meanA /= n;
        meanB /= n;
        double ab = 0, aa = 0, bb = 0;
        for (int i = 0; i < n; i++) {
            double da = (a[HEADER.length + i] & 0xFF) - meanA, db = (b[HEADER.length + i] & 0xFF) - meanB;
            ab += da * db;
            aa += da * da;
            bb += db * db;
        }
        if (aa == 0 || bb == 0) {
            return 0;
        }
        return (int) Math.max(0, Math.round(10000 * ab / Math.sqrt(aa * bb)));
    }
}
