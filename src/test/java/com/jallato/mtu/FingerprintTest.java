/*
 * Runs the fingerprint screens end to end under Robolectric: enrolment through CaptureActivity and
 * matching through VerifyActivity. The sensor name and a finger image file reach MorphoDevice
 * through two system properties that setUp sets and tearDown clears; clearing one lets a test run
 * with no sensor or no finger. Worker threads report back through the main looper, so the helpers
 * poll with waitUntil, idling the looper on each pass, and press dialog buttons found by their
 * message text. Templates returned by enrol feed verify, and handheld settings decide whether the
 * sensor may be used.
 */
package com.jallato.mtu;

import static com.jallato.mtu.MainActivityTest.returnResult;
import static com.jallato.mtu.MainActivityTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import com.morpho.morphosmart.sdk.MorphoDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {
    /**
     * Name expected back as cbmid in CBM mode.
     */
    private static final String SENSOR = "CBM-E3 1234567";
    /**
     * Size of the generated finger image; enrol checks that the displayed bitmap keeps width W.
     */
    private static final int W = 128, H = 160;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Handheld handheld;
    private MainActivity main;

    @Before
    public void setUp() throws IOException {
        handheld = Handheld.install();
        main = Robolectric.setupActivity(MainActivity.class);
        System.setProperty(MorphoDevice.SENSOR_PROPERTY, SENSOR);
        // Each test gets a newly drawn finger file in its own temporary folder.
        System.setProperty(MorphoDevice.FINGER_PROPERTY, finger().getPath());
    }

    @After
    public void tearDown() {
        // Cleared so that the next test starts with no sensor and no finger unless it sets them.
        System.clearProperty(MorphoDevice.SENSOR_PROPERTY);
        System.clearProperty(MorphoDevice.FINGER_PROPERTY);
    }

    /** A finger image of rings round its centre. */
    private File finger() throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // The grey level follows the sine of the distance from the centre, so it stays
                // within 8..248: the centre gives 128, and a distance of about 14.1 pixels gives
                // 248.
                int g = (int) (128 + 120 * Math.sin(Math.hypot(x - W / 2.0, y - H / 2.0) / 9));
                // Same grey in red, green and blue with full alpha, the same way
                // CbmProcessObserver builds its pixels.
                bitmap.setPixel(x, y, 0xFF000000 | g << 16 | g << 8 | g);
            }
        }
        File file = tmp.newFile("finger.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the sensor receives exactly these grey levels.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static void waitUntil(BooleanSupplier condition) {
        // Gives up after 15 seconds of wall-clock time.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling first runs whatever worker threads posted to the UI thread, so the condition
            // sees their view changes.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is tested before the deadline, so a condition met on the final pass
            // still passes.
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                // Polls every 20 ms.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Gives a worker thread that the step may have started time to show what it does. */
    private static void settle() {
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper();
    }

    private static AlertDialog alertSaying(String text) {
        waitUntil(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Both the showing state and the message are checked, because an earlier dismissed
            // dialog may still be the latest one.
            return dialog != null && dialog.isShowing() && String.valueOf(shadowOf(dialog).getMessage()).contains(text);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs the button's handler, and anything it posts, before the next step.
        ShadowLooper.idleMainLooper();
    }

    private CaptureActivity captureFromMain() {
        main.onClickCapture(null);
        // started, from MainActivityTest, gives back the activity that main launched.
        CaptureActivity capture = started(main, CaptureActivity.class).get();
        // Lets checks made on resume run, such as the no-access alert.
        ShadowLooper.idleMainLooper();
        return capture;
    }

    /** Captures the right thumb and confirms it. */
    private static void captureRight(CaptureActivity capture) {
        capture.onClickCapture(capture.findViewById(R.id.btn_capture));
        // Neutral on the prompt starts the scan; positive on the confirmation accepts the thumb.
        click(alertSaying("KANAN' di pengimbas"), DialogInterface.BUTTON_NEUTRAL);
        click(alertSaying("KANAN telah didaftarkan"), DialogInterface.BUTTON_POSITIVE);
    }

    private static void enrolBoth(CaptureActivity capture) {
        captureRight(capture);
        // After the right thumb is accepted, the left thumb's prompt follows without another
        // capture click.
        click(alertSaying("KIRI' di pengimbas"), DialogInterface.BUTTON_NEUTRAL);
        click(alertSaying("KIRI telah didaftarkan"), DialogInterface.BUTTON_POSITIVE);
    }

    /** Enrols both thumbs of the finger on the sensor through MainActivity's capture button; returns the result. */
    private Intent enrol() {
        CaptureActivity capture = captureFromMain();
        enrolBoth(capture);
        // Delivers the capture result back to main so that its text view shows the return line.
        returnResult(main, capture);
        Bitmap shown = ((BitmapDrawable) ((ImageView) capture.findViewById(R.id.iv_fpImg)).getDrawable()).getBitmap();
        // The sensor's image must reach the image view at full width.
        assertEquals(W, shown.getWidth());
        return shadowOf(capture).getResultIntent();
    }

    /**
     * Builds VerifyActivity the way a caller would, with a fixed NRIC, the two base64 templates
     * and a mode string; null or empty values are passed through as given.
     */
    private VerifyActivity verify(String rmin64, String lmin64, String mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VerifyActivity.class)
                .putExtra("nric", "850101145678").putExtra("rmin64", rmin64).putExtra("lmin64", lmin64).putExtra("mode", mode);
        VerifyActivity verify = Robolectric.buildActivity(VerifyActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return verify;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void enrolBothThumbs() {
        Intent result = enrol();
        // resCode -1 is Activity.RESULT_OK.
        assertEquals("Returned - reqCode: 47740 resCode: -1 result1: CaptureActivity:morphoDeviceCapture", text(main, R.id.textView2));
        for (String key : new String[]{"rmin_tmp", "rmin_wsq", "rmin_img", "lmin_tmp", "lmin_wsq", "lmin_img"}) {
            // The template, WSQ and image extras must each be filled for both thumbs.
            assertFalse(key, result.getStringExtra(key).isEmpty());
        }
        // The NRIC comes from main's intent, not from the number the verify helper uses.
        assertEquals("123456789012X", result.getStringExtra("nric"));
        for (String file : new String[]{"testmtu_R.iso-fmr", "testmtu_R.png", "testmtu_R.wsq", "testmtu_L.iso-fmr", "testmtu_L.png", "testmtu_L.wsq"}) {
            // All six files go to internal storage, and none of them to the external storage root.
            assertTrue(file, new File(main.getFilesDir(), file).length() > 0);
            assertFalse(file, new File(Environment.getExternalStorageDirectory(), file).exists());
        }
    }

    /** An encoder that gives no WSQ data. */
    public static class NoWsqCaptureActivity extends CaptureActivity {
        /**
         * Returning null from the encoder must not stop enrolment.
         */
        @Override
        public byte[] wsqEncoder(Bitmap bmp) {
            return null;
        }
    }

    @Test
    public void enrolmentGoesOnWithoutWsqData() {
        // Built directly with its own NRIC extra, without going through main.
        CaptureActivity capture = Robolectric.buildActivity(NoWsqCaptureActivity.class,
                new Intent().putExtra("nric", "123456789012X")).setup().get();
        enrolBoth(capture);
        Intent result = shadowOf(capture).getResultIntent();
        assertEquals("CaptureActivity:morphoDeviceCapture", result.getStringExtra("result1"));
        // The two extras are concatenated; a null extra would read "null", so this passes only
        // when both are empty strings.
        assertEquals("", result.getStringExtra("rmin_wsq") + result.getStringExtra("lmin_wsq"));
        // The template is still produced without WSQ data.
        assertFalse(result.getStringExtra("lmin_tmp").isEmpty());
    }

    @Test
    public void aRightThumbThatCannotBeSavedIsReported() {
        // A directory under the template's file name makes writing the right template fail.
        assertTrue(new File(main.getFilesDir(), "testmtu_R.iso-fmr").mkdirs());
        CaptureActivity capture = captureFromMain();
        captureRight(capture);
        assertTrue(text(capture, R.id.tv_result).startsWith("Cannot write in"));
        // The button returns to its start label after the error.
        assertEquals("Mula Imbasan", text(capture, R.id.btn_capture));
    }

    @Test
    public void verifyMatchesTheEnrolledFingerInCaptureAndMykadModes() {
        Intent enrolled = enrol();
        // Both CAPTURE and MYKAD modes must match the just-enrolled templates.
        for (String mode : new String[]{"CAPTURE", "MYKAD"}) {
            VerifyActivity verify = verify(enrolled.getStringExtra("rmin_tmp"), enrolled.getStringExtra("lmin_tmp"), mode);
            verify.onClickVerify(verify.findViewById(R.id.btn_verify));
            waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            Dialog success = ShadowDialog.getLatestDialog();
            // The success dialog has no redo button, and OK finishes the activity with its result.
            assertNull(success.findViewById(R.id.btnRedo));
            success.findViewById(R.id.btnOK).performClick();
            assertTrue(verify.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
            // The score is the digits after "MatchingScore: ".
            assertTrue(shadowOf(verify).getResultIntent().getStringExtra("result_fp").matches("MATCH: MatchingScore: \\d+"));
        }
    }

    @Test
    public void mismatchTriesLeftThumbThenOffersRetryAndOk() {
        // Verify uses whatever templates main passes, which the test expects not to match the
        // finger on the sensor.
        main.onClickVerify(null);
        VerifyActivity verify = started(main, VerifyActivity.class).get();
        ShadowLooper.idleMainLooper();
        verify.onClickVerify(verify.findViewById(R.id.btn_verify));
        // The right thumb's attempt ends while the left thumb's runs: the button still stops it.
        waitUntil(() -> text(verify, R.id.tv_result).equals("Cap Jari Tidak Sepadan"));
        assertEquals(verify.getString(R.string.stop), text(verify, R.id.btn_verify));
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Redo hides the dialog, and the next attempt brings it back.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnRedo).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        waitUntil(() -> ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        returnResult(main, verify);
        Intent result = shadowOf(verify).getResultIntent();
        assertTrue(result.getStringExtra("result_fp").startsWith("NOTMATCH"));
        String trail = result.getStringExtra("result1");
        // The trail in result1 records both thumb attempts and the redo.
        assertTrue(trail, trail.contains("selectFP: verifying_Left=false | ") && trail.contains("selectFP: verifying_Left=true | ")
                && trail.contains("dialogShow:REDO"));
        assertTrue(text(main, R.id.textView2).startsWith("Returned - reqCode: 47740 resCode: -1 result1: VerifyActivity:onClickVerify"));
    }

    @Test
    public void undecodableTemplateRefusesToMatch() {
        // Invalid base64 gives an alert whose message contains "(null)", and the status text stays
        // empty.
        VerifyActivity verify = verify("%%not base64%%", "", "CAPTURE");
        verify.onClickVerify(verify.findViewById(R.id.btn_verify));
        ShadowLooper.idleMainLooper();
        alertSaying("Data Cap Jari (null)");
        assertEquals("", text(verify, R.id.tv_status));
    }

    @Test
    public void cbmModeReturnsTheSensorName() {
        VerifyActivity verify = verify(null, null, "CBM");
        // CBM mode finishes at once with the sensor name, before any button is pressed.
        assertTrue(verify.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
        assertEquals(SENSOR, shadowOf(verify).getResultIntent().getStringExtra("cbmid"));

        System.clearProperty(MorphoDevice.SENSOR_PROPERTY);
        verify = verify(null, null, "CBM");
        // Without the sensor property, the name comes back empty rather than null.
        assertEquals("", shadowOf(verify).getResultIntent().getStringExtra("cbmid"));
    }

    @Test
    public void noSensorEndsCaptureAndVerify() {
        System.clearProperty(MorphoDevice.SENSOR_PROPERTY);
        CaptureActivity capture = captureFromMain();
        capture.onClickCapture(capture.findViewById(R.id.btn_capture));
        click(alertSaying("KANAN' di pengimbas"), DialogInterface.BUTTON_NEUTRAL);
        // With no sensor, the no-access alert follows the scan prompt, and closing it finishes
        // with RESULT_OK and the init step recorded in result1.
        click(alertSaying(capture.getString(R.string.noAccessToDevice)), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        assertEquals("CaptureActivity:initMorphoDevice", shadowOf(capture).getResultIntent().getStringExtra("result1"));

        VerifyActivity verify = verify("", "", "CAPTURE");
        verify.onClickVerify(verify.findViewById(R.id.btn_verify));
        click(alertSaying(verify.getString(R.string.noAccessToDevice)), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(verify.isFinishing());
        // Verify instead finishes with RESULT_CANCELED and an init-error trail.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(verify).getResultCode());
        assertTrue(shadowOf(verify).getResultIntent().getStringExtra("result1").startsWith("VerifyActivity:MORPHO INIT ERROR"));
        settle();
        // After worker threads have had time to run, the result text must not read "Peranti Tidak
        // Ditemui".
        assertNotEquals("Peranti Tidak Ditemui", text(verify, R.id.tv_result));
    }

    private boolean noAccessShownOnResume() {
        // Reset so that an alert from an earlier call cannot be mistaken for the new one.
        ShadowAlertDialog.reset();
        verify("", "", "CAPTURE");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only an alert that is showing with exactly the no-access message counts.
        return dialog != null && dialog.isShowing()
                && shadowOf(dialog).getMessage().toString().equals(main.getString(R.string.noAccessToDevice));
    }

    @Test
    public void peripheralsDecideWhetherTheSensorMayBeUsed() {
        // Traced rule: usbRole 0 allows the sensor and 2 blocks it; while charging, AC power
        // allows it and USB power blocks it; usbRole 1 with the fingerprint switch off blocks it.
        assertFalse(noAccessShownOnResume());
        handheld.peripherals.usbRole = 2;
        assertTrue(noAccessShownOnResume());
        handheld.peripherals.usbRole = 0;
        handheld.battery(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        assertFalse(noAccessShownOnResume());
        handheld.battery(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB);
        assertTrue(noAccessShownOnResume());
        handheld.peripherals.usbRole = 1;
        handheld.peripherals.fingerPrintSwitch = false;
        assertTrue(noAccessShownOnResume());

        ShadowAlertDialog.reset();
        captureFromMain();
        // The capture screen shows the same alert under the last settings.
        assertEquals(main.getString(R.string.noAccessToDevice), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void stopDuringCaptureOrVerifyAbortsIt() {
        CaptureActivity capture = captureFromMain();
        capture.onClickCapture(capture.findViewById(R.id.btn_capture));
        click(alertSaying("KANAN' di pengimbas"), DialogInterface.BUTTON_NEUTRAL);
        // While scanning, the button reads the stop string, and pressing it again aborts the scan.
        assertEquals(capture.getString(R.string.stop), text(capture, R.id.btn_capture));
        waitUntil(() -> text(capture, R.id.tv_status).equals("Letakkan jari di pengimbas"));
        capture.onClickCapture(capture.findViewById(R.id.btn_capture));
        click(alertSaying("KANAN' di pengimbas"), DialogInterface.BUTTON_NEUTRAL);
        waitUntil(() -> text(capture, R.id.btn_capture).equals("Mula Imbasan"));
        // The aborted run must not end with an enrolment confirmation.
        assertFalse(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("telah didaftarkan"));

        VerifyActivity verify = verify("", "", "CAPTURE");
        verify.onClickVerify(verify.findViewById(R.id.btn_verify));
        // Pressing the button again once the finger prompt shows aborts the match.
        waitUntil(() -> text(verify, R.id.tv_status).equals("Letakkan jari di pengimbas"));
        verify.onClickVerify(verify.findViewById(R.id.btn_verify));
        waitUntil(() -> text(verify, R.id.tv_result).equals("Proses Padanan Dibatalkan (aborted)"));
    }

    @Test
    public void noFingerOnTheSensorTimesOutWithOrWithoutAMode() {
        // Without a finger image, every attempt ends in a timeout.
        System.clearProperty(MorphoDevice.FINGER_PROPERTY);
        // A null mode behaves like CAPTURE here.
        for (String mode : new String[]{"CAPTURE", null}) {
            VerifyActivity verify = verify("", "", mode);
            verify.onClickVerify(verify.findViewById(R.id.btn_verify));
            waitUntil(() -> text(verify, R.id.tv_result).equals("Proses Padanan Gagal (timeout)"));
        }
    }
}
