/*
 * Verifies a live fingerprint from a USB Morpho sensor against two thumb templates passed in as
 * Base64 extras, and reports the outcome to the calling activity through an Intent result.
 * onCreate parses the extras and sets a cancelled result; in CBM mode it only reads the attached
 * sensor's name and returns at once. A start press runs selectFP, which calls morphoDeviceVerify;
 * that opens the sensor through initMorphoDevice when none is open and runs the verify call on a
 * worker thread. A first mismatch chains one more attempt prompting for the left thumb, and a
 * second mismatch shows a failure dialog. The fields verifying, verifying_Left and count carry
 * this state between the UI thread and the worker threads, and trackActivity collects a step log
 * returned in the result1 extra. While resumed, the activity binds a peripherals service to check
 * the sensor state, and onPause unbinds it and closes the sensor.
 */
package com.jallato.mtu;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.dramevik.peripherals.PeripheralsPowerInterface;
import com.morpho.android.usb.USBManager;
import com.morpho.morphosmart.sdk.CallbackMask;
import com.morpho.morphosmart.sdk.Coder;
import com.morpho.morphosmart.sdk.DetectionMode;
import com.morpho.morphosmart.sdk.MatchingStrategy;
import com.morpho.morphosmart.sdk.MorphoDevice;
import com.morpho.morphosmart.sdk.ResultMatching;
import com.morpho.morphosmart.sdk.Template;
import com.morpho.morphosmart.sdk.TemplateList;
import com.morpho.morphosmart.sdk.TemplateType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VerifyActivity extends AppCompatActivity {

    public static final int REQUEST_CODE = 47130;
    /**
     * Proxy to the bound peripherals service. It is set in onServiceConnected and reset to null on
     * disconnect. While it is null, getFingerprintSensorState falls back to the battery check.
     */
    private PeripheralsPowerInterface mPeripheralsInterface;

    private String TAG = "VerifyActivity";
    private String title = "";
    private AppCompatTextView title_tv = null;

    private AppCompatButton verify_bt = null;
    private AppCompatTextView status_tv = null, result_tv = null;
    private TextView view2_tv = null;

    private ProgressBar progressBar;
    private View rootView;

    /**
     * Open sensor shared by the attempts. It is null until morphoDeviceVerify opens it, and it is
     * set back to null by closeMorphoDevice on a stop press or in onPause.
     */
    private MorphoDevice morphoDevice;
    /**
     * Scratch holder that the worker thread reuses while building the template list; it is
     * overwritten once for each thumb.
     */
    private Template template;
    /**
     * Callback handed to MorphoDevice.verify for the image and command events selected by the
     * callback mask; it is built in onCreate around the root view.
     */
    CbmProcessObserver processObserver;

    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Decoded right and left thumb templates. A missing extra leaves a 512-byte array in place, so
     * these are null only after a Base64 decoding failure, and then both are null together.
     */
    private byte[] byte_rmin, byte_lmin;
    private File templateFile;

    private ArrayList<File> fileList = new ArrayList<File>();
    private List<String> list = new ArrayList<String>();
    /**
     * True from a start press until the final UI step of the last attempt clears it; onClickVerify
     * reads it to decide between starting and stopping.
     */
    private boolean verifying = false;
    /**
     * Chooses which thumb selectFP prompts for. It is set after the first mismatch and cleared
     * only when count reaches 3.
     */
    private boolean verifying_Left = false;
    private boolean deviceIsSet = false;
    /**
     * Attempt counter for the current round. A mismatch raises it from 1 to 2, which starts the
     * left thumb attempt, and from 2 to 3, at which point the final UI step shows the failure
     * dialog and resets it to 1.
     */
    private int count = 1;

    private String param_nric = "";
    private String param_rmin = "";
    private String param_lmin = "";
    private String param_mode = "";
    /**
     * Outcome text sent back in the result_fp extra: NOTMATCH at first, then NOTMATCH with a
     * reason, or MATCH with the score.
     */
    private String result_fp = "NOTMATCH";
    /**
     * Running log of the steps taken, appended from both the UI thread and the worker threads and
     * returned in the result1 extra.
     */
    private String trackActivity = "";
    /**
     * Sensor name returned in the cbmid extra. It stays DEFAULT until getCBM runs, or until
     * initMorphoDevice finds exactly one sensor.
     */
    private String cbm_id = "DEFAULT";

    /**
     * One dialog reused by dialogShow and showSuccessDialog, each of which replaces its content
     * view before showing it.
     */
    Dialog dialog;

    /**
     * Sets up the screen, parses the extras and registers a cancelled result, so backing out
     * before any press reports RESULT_CANCELED. In CBM mode it instead returns the sensor name
     * straight away.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        verifyStoragePermissions(this);
        setContentView(R.layout.activity_verify);

        trackActivity += "onCreate() | ";
        //toolbar menu
        Toolbar toolbar = findViewById(R.id.toolbar);
        title_tv = toolbar.findViewById(R.id.action_bar_title);

        ActionBar actionBar = getSupportActionBar();
        // The title is read only when the intent carries extras; otherwise it stays empty.
        if (getIntent() != null && getIntent().getExtras() != null) {
            title = getIntent().getStringExtra("TITLE");
        }

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            title_tv.setText(title);
        }

        //VIEW & BUTTON
        rootView = findViewById(android.R.id.content).getRootView();
        verify_bt = findViewById(R.id.btn_verify);
        progressBar = findViewById(R.id.progressbar);

        status_tv = findViewById(R.id.tv_status);
        result_tv = findViewById(R.id.tv_result);
        view2_tv = findViewById(R.id.textView2);

        dialog = new Dialog(this);

        //PARSE FP BYTE
        getParseExtras();

        //RETURN RESULT
        final Intent returnIntent = new Intent();
        // getParseExtras has already run, so these extras echo the incoming values, and result1
        // holds the log gathered so far.
        returnIntent.putExtra("result1", "VerifyActivity:onCreate => " + trackActivity);
        returnIntent.putExtra("nric", param_nric);
        returnIntent.putExtra("rmin64", param_rmin);
        returnIntent.putExtra("lmin64", param_lmin);
        returnIntent.putExtra("result_fp", result_fp);
        returnIntent.putExtra("tag", TAG);
        returnIntent.putExtra("mode", param_mode);
        returnIntent.putExtra("cbmid", cbm_id);
        setResult(RESULT_CANCELED, returnIntent);

        progressBar.setVisibility(View.INVISIBLE);

        //PROGRESS BAR ROUND EDGE
        float[] roundedCorners = new float[]{5, 5, 5, 5, 5, 5, 5, 5};
        // The progress fill is drawn transparent with corner radii of 5, and the bar itself starts
        // hidden.
        ShapeDrawable pgDrawable = new ShapeDrawable(new RoundRectShape(roundedCorners, null, null));
        pgDrawable.getPaint().setColor(Color.TRANSPARENT);
        ClipDrawable progress = new ClipDrawable(pgDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        progressBar.setProgressDrawable(progress);

        deviceIsSet = false;
        processObserver = new CbmProcessObserver(rootView);

        // CBM mode only reports which sensor is attached. getCBM enumerates without opening the
        // device, and the activity returns RESULT_OK with that name in cbmid. The name is empty
        // when not exactly one sensor answered.
        if("CBM".equalsIgnoreCase(param_mode)){
            // VERIFY CBM
            cbm_id = getCBM();
            // The extras are refreshed so that cbmid and result1 carry what getCBM found and
            // logged.
            returnIntent.putExtra("cbmid", cbm_id);
            returnIntent.putExtra("tag", TAG);
            returnIntent.putExtra("result1", "VerifyActivity:onCreate => " + trackActivity);
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }

    /**
     * Request read and write storage permission if write permission is missing
     * @param activity
     */
    private void verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Only the write permission is checked, but both are requested together. The request runs
        // asynchronously, and onCreate continues without waiting for the answer.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }

    /**
     * Reads the NRIC, both Base64 templates and the mode from the launching intent, and decodes
     * the templates into byte_rmin and byte_lmin.
     */
    public void getParseExtras () {

        trackActivity += "getParseExtras() | ";

        Intent intent = getIntent();
        param_nric = intent.getStringExtra("nric");
        param_rmin = intent.getStringExtra("rmin64");
        param_lmin = intent.getStringExtra("lmin64");
        param_mode = intent.getStringExtra("mode");

        // The NRIC is shown on screen when present.
        if (param_nric != null){
            view2_tv.setText(param_nric);
        }

        try {
            trackActivity += "getParseExtras=OK | ";
            // A missing extra keeps a fresh 512-byte array rather than null, so the null check in
            // onClickVerify does not fire for it.
            byte_rmin = new byte[512];
            if(param_rmin != null) {
                byte_rmin = Base64.decode(param_rmin, Base64.NO_WRAP);
            }
            byte_lmin = new byte[512];
            if(param_lmin != null) {
                byte_lmin = Base64.decode(param_lmin, Base64.NO_WRAP);
            }
        }
        catch(Exception e) {
            // Base64.decode throws IllegalArgumentException on malformed input. Any failure nulls
            // both arrays, which makes onClickVerify refuse to start.
            trackActivity += "getParseExtras=NULL | ";
            byte_rmin = null;
            byte_lmin = null;
        }
    }

    /**
     * Enumerates USB sensors without opening one, and returns the name of the only sensor found.
     * It returns an empty string when enumeration fails or the count is not exactly one, and each
     * outcome is logged in trackActivity.
     */
    private String getCBM() {

        trackActivity += "getCBM() | ";
        Integer nbUsbDevice;
        String sensorName = "";
        int ret = 0;

        USBManager.getInstance().initialize(this, "com.morpho.morphosample.USB_ACTION", true);
        MorphoDevice md = new MorphoDevice();
        nbUsbDevice = new Integer(0);

        ret = md.initUsbDevicesNameEnum(nbUsbDevice);
        trackActivity += "ret==" + ret + " | ";

        if(ret==0) { //ERROR_CODES.MORPHO_OK

            if (nbUsbDevice != 1) {//exactly one device must be connected

                trackActivity += "ErrorCodes==" + "Error init MORPHO" + " | ";
            }
            else {
                sensorName = md.getUsbDeviceName(0);
                trackActivity += "sensorName==" + sensorName + " | ";
            }
        }
        else {
            trackActivity += "ErrorCodes==" + "Error init USB"  + " | ";
        }

        return sensorName;

    }

    /**
     * Button handler that toggles between starting and stopping a verification. The result is set
     * to RESULT_OK up front with the current extras, so a later finish returns these values unless
     * a match replaces them. For example, after two mismatches the failure dialog's OK button
     * finishes with the result_fp that was current at this press.
     */
    public void onClickVerify(final View view) {

        Log.d (TAG, "onClickVerify");

        trackActivity += "onClickVerify() | ";

        //RETURN RESULT
        final Intent returnIntent = new Intent();
        returnIntent.putExtra("result1", "VerifyActivity:onClickVerify => " + trackActivity);
        returnIntent.putExtra("nric", param_nric);
        returnIntent.putExtra("rmin64", param_rmin);
        returnIntent.putExtra("lmin64", param_lmin);
        returnIntent.putExtra("result_fp", result_fp);
        returnIntent.putExtra("tag", TAG);
        returnIntent.putExtra("mode", param_mode);
        returnIntent.putExtra("cbmid", cbm_id);
        setResult(RESULT_OK, returnIntent);

        // Both arrays are null only after a decoding failure, so the user gets an alert and the
        // sensor is not touched.
        if (byte_rmin==null && byte_lmin==null) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog dialog = new AlertDialog.Builder(rootView.getContext()).create();
                    dialog.setCancelable(false);
                    dialog.setTitle(R.string.app_name);
                    dialog.setMessage("Data Cap Jari (null). Padanan tidak dibenarkan.");
                    dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    dialog.show();
                }
            });

        } else {

            // Starting: the screen is kept on during capture, and selectFP picks the template.
            // When no sensor is open, it also opens one on this UI thread. The button then turns
            // into a stop button.
            if (verifying == false) {

                trackActivity += "onClickVerify: verifying=false | ";

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rootView.setKeepScreenOn(true);
                        status_tv.setText("Letak IBU JARI di pengimbas");
                        result_tv.setText(" ");
                    }
                });

                verifying = true;
                selectFP();
                verify_bt.setText(R.string.stop);

            } else {

                trackActivity += "onClickVerify: verifying=true | ";

                // Stopping: closeMorphoDevice cancels the live acquisition and closes the sensor,
                // and morphoDevice becomes null, so the next start reopens it.
                verifying = false;
                deviceIsSet = false;

                morphoDevice = closeMorphoDevice(morphoDevice); //STOP SENSOR IMBAS & CAPTURING FP

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        verify_bt.setText("Mula Padanan");
                    }
                });
            }
        }
    }

    /**
     * Prompts for the thumb chosen by verifying_Left and starts an attempt with that template. It
     * runs on the UI thread for a start press and on a worker thread after a first mismatch, which
     * is why each view change goes through runOnUiThread.
     */
    public void selectFP() {

        trackActivity += "selectFP() | ";

        if (verifying_Left == true) {

            trackActivity += "selectFP: verifying_Left=true | ";

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    status_tv.setText("Letak IBU JARI KIRI di pengimbas");
                }
            });
            morphoDeviceVerify(byte_lmin);
        } else {

            trackActivity += "selectFP: verifying_Left=false | ";

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    status_tv.setText("Letak IBU JARI KANAN di pengimbas");
                }
            });
            morphoDeviceVerify(byte_rmin);
        }

        if (byte_rmin.equals(null) || byte_lmin.equals(null)) {
            verifying = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    verify_bt.setText("Mula Padanan");
                    rootView.setKeepScreenOn(false);
                }
            });
        }
    }


    /**
     * Initialize Morpho Sensor Device
     * @return the opened sensor, or null when no single sensor could be opened
     */
    public MorphoDevice initMorphoDevice()
    {
        String sensorName = "";

        Log.d (TAG, "initMorphoDevice");

        USBManager.getInstance().initialize(this, "com.morpho.morphosample.USB_ACTION", true);
        MorphoDevice morphoDevice = new MorphoDevice();
        Integer nbUsbDevice = new Integer(0);

        int ret = morphoDevice.initUsbDevicesNameEnum(nbUsbDevice);

        if(ret==0) { //ERROR_CODES.MORPHO_OK

            // With zero sensors or several, the method returns null, and the dialog's OK button
            // ends the activity with RESULT_CANCELED.
            if(nbUsbDevice!=1) //exactly one device must be connected
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog dialog = new AlertDialog.Builder(rootView.getContext()).create();
                        dialog.setCancelable(false);
                        dialog.setTitle(R.string.app_name);
                        dialog.setMessage(getString(R.string.noAccessToDevice));
                        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                final Intent returnIntent = new Intent();
                                returnIntent.putExtra("result1", "VerifyActivity:MORPHO INIT ERROR => " + trackActivity);
                                returnIntent.putExtra("nric", param_nric);
                                returnIntent.putExtra("rmin64", param_rmin);
                                returnIntent.putExtra("lmin64", param_lmin);
                                returnIntent.putExtra("result_fp", result_fp);
                                returnIntent.putExtra("tag", TAG);
                                returnIntent.putExtra("mode", param_mode);
                                returnIntent.putExtra("cbmid", cbm_id);
                                setResult(RESULT_CANCELED, returnIntent);
                                finish();
                            }
                        });
                        dialog.show();
                    }
                });

            } else {

                // The first and only sensor is opened. Its name becomes cbm_id even when opening
                // fails.
                sensorName = morphoDevice.getUsbDeviceName(0);
                ret = morphoDevice.openUsbDevice(sensorName, 0);
                cbm_id = sensorName;

                // ret now holds the open result, so the final return check also yields null when
                // opening fails. The activity is then finished with RESULT_CANCELED without
                // waiting for the user.
                if ( ret != 0)
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToastMessage("Error opening USB device", Toast.LENGTH_SHORT);
                            status_tv.setText("Error opening USB device");
                        }
                    });

                    final Intent returnIntent = new Intent();
                    returnIntent.putExtra("result1", "VerifyActivity:MORPHO SENSOR ERROR => " + trackActivity);
                    returnIntent.putExtra("nric", param_nric);
                    returnIntent.putExtra("rmin64", param_rmin);
                    returnIntent.putExtra("lmin64", param_lmin);
                    returnIntent.putExtra("result_fp", result_fp);
                    returnIntent.putExtra("tag", TAG);
                    returnIntent.putExtra("mode", param_mode);
                    returnIntent.putExtra("cbmid", cbm_id);
                    setResult(RESULT_CANCELED, returnIntent);
                    finish();
                }
            }

        } else {

            // Enumeration itself failed; this takes the same cancellation path as an open failure.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    showToastMessage("Error initializing USB device", Toast.LENGTH_SHORT);
                    status_tv.setText("Error initializing USB device");
                }
            });

            final Intent returnIntent = new Intent();
            returnIntent.putExtra("result1", "VerifyActivity:USB INIT ERROR => " + trackActivity);
            returnIntent.putExtra("nric", param_nric);
            returnIntent.putExtra("rmin64", param_rmin);
            returnIntent.putExtra("lmin64", param_lmin);
            returnIntent.putExtra("result_fp", result_fp);
            returnIntent.putExtra("tag", TAG);
            returnIntent.putExtra("mode", param_mode);
            returnIntent.putExtra("cbmid", cbm_id);
            setResult(RESULT_CANCELED, returnIntent);
            finish();
        }

        // Example: enumeration returns 0 and finds one sensor, but openUsbDevice returns a
        // non-zero code. ret is that code, so null is returned and morphoDeviceVerify starts no
        // attempt.
        return ret == 0 && nbUsbDevice == 1 ? morphoDevice : null;
    }

    /**
     * Close current MorphoDevice.
     */
    public MorphoDevice closeMorphoDevice(MorphoDevice morphoDevice) {

        // Returns null after a successful close, so callers can assign the result back to their
        // field; a null argument also gives null. If cancelling or closing throws, the error is
        // logged, the same reference is returned and the field keeps it.
        if (morphoDevice != null) {

            Log.d (TAG,"closeMorphoDevice");
            try {
                morphoDevice.cancelLiveAcquisition();
                morphoDevice.closeDevice();
                morphoDevice = null;
            } catch (Exception e) {
                Log.e(TAG, "closeMorphoDevice : " + e.getMessage());
            }
        }

        return morphoDevice;
    }

    /*
     * Verify the captured fingerprint against the right and left thumb templates.
     */
    public void morphoDeviceVerify(final byte[] buffer) {

        trackActivity += "morphoDeviceVerify() | ";

        // The device is opened lazily on the first attempt and reused for later attempts, until
        // onPause or a stop press closes it and resets it to null. Without an opened sensor no
        // attempt starts.
        if (morphoDevice == null) {
            morphoDevice = initMorphoDevice();
            deviceIsSet = true;
        }
        if (morphoDevice == null) {
            return;
        }

        // The verify call returns only with its result code, so it runs on its own thread and
        // posts every view change back to the UI thread.
        Thread commandThread = new Thread(new Runnable() {

            @Override
            public void run() {

                trackActivity += "morphoDeviceVerify:run() | ";

                String match = "";
                boolean leftStarted = false;
                // timeOut is 30 and far is 5, and both go straight to verify. The detection mode
                // and the callback mask each OR two SDK flags together.
                int timeOut = 30;
                int far = 5;
                Coder coder = Coder.MORPHO_MSO_V9_CODER;
                int detectModeChoice = DetectionMode.MORPHO_ENROLL_DETECT_MODE.getValue() | DetectionMode.MORPHO_FORCE_FINGER_ON_TOP_DETECT_MODE.getValue();
                int matchingStrategy = MatchingStrategy.MORPHO_STANDARD_MATCHING_STRATEGY.getValue();
                TemplateList templateList = new TemplateList();
                int callbackCmd = CallbackMask.MORPHO_CALLBACK_IMAGE_CMD.getValue() | CallbackMask.MORPHO_CALLBACK_COMMAND_CMD.getValue();
                ResultMatching resultMatching = new ResultMatching();

                // buffer is only checked for null. The list below is built from byte_rmin and
                // byte_lmin whatever buffer holds, so each attempt matches the finger against both
                // thumbs.
                if (buffer != null) {

                    trackActivity += "morphoDeviceVerify:buffer=OK | ";

                    template = new Template();
                    template.setData(byte_rmin);
                    // ISO FMR is the default template type; MYKAD mode switches both templates to
                    // MORPHO_PK_MAT_NORM.
                    template.setTemplateType(TemplateType.MORPHO_PK_ISO_FMR);
                    if("MYKAD".equalsIgnoreCase(param_mode)) {
                        template.setTemplateType(TemplateType.MORPHO_PK_MAT_NORM);
                    }
                    templateList.putTemplate(template);
                    trackActivity += "morphoDeviceVerify:TemplateList Add RMIN=OK | ";

                    template = new Template();
                    template.setData(byte_lmin);
                    template.setTemplateType(TemplateType.MORPHO_PK_ISO_FMR);
                    if("MYKAD".equalsIgnoreCase(param_mode)) {
                        template.setTemplateType(TemplateType.MORPHO_PK_MAT_NORM);
                    }
                    templateList.putTemplate(template);
                    trackActivity += "morphoDeviceVerify:TemplateList Add LMIN=OK | ";

                    // native call
                    trackActivity += "morphoDeviceVerify:verify... | ";

                    int ret = morphoDevice.verify(timeOut, far, coder, detectModeChoice, matchingStrategy, templateList, callbackCmd, processObserver, resultMatching);

                    Log.d(TAG, "morphoDeviceVerify ret = " + ret);

                    // Any non-zero code is a failure: result_fp becomes NOTMATCH, and each known
                    // code below adds its own message.
                    result_fp = "NOTMATCH:";

                    if (ret !=0) {

                        String err = "";
                        // The codes -19, -26 and -72 only record a message. Only -75 and -8 count
                        // as a mismatch and advance count.
                        if (ret == -19) { // timeout
                            err = "Proses Padanan Gagal (timeout)";
                            match = err;
                            result_fp="NOTMATCH: ";
                            trackActivity += "morphoDeviceVerify:ret=" + err + " | ";
                        } else if (ret == -26) { // aborted
                            err = "Proses Padanan Dibatalkan (aborted)";
                            match = err;
                            result_fp = "NOTMATCH: ";
                            trackActivity += "morphoDeviceVerify:ret=" + err + " | ";
                        } else if (ret == -72) { // device not found
                            err = "Peranti Tidak Ditemui";
                            match = err;
                            result_fp = "NOTMATCH: ";
                            trackActivity += "morphoDeviceVerify:ret=" + err + " | ";
                        } else if (ret == -75 || ret == -8) { // fingerprint does not match
                            err = "Padanan cap jari tidak sepadan !";
                            match = "Cap Jari Tidak Sepadan";
                            result_fp = "NOTMATCH: " + match;
                            trackActivity += "morphoDeviceVerify:ret=" + err + " | ";

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    result_tv.setText("CAP JARI TIDAK SEPADAN");
                                }
                            });

                            // First mismatch: count goes to 2 and an attempt for the left thumb
                            // starts. leftStarted stops this thread's final step from resetting
                            // the button and the flags.
                            if (count == 1) {

                                trackActivity += "morphoDeviceVerify:ret=" + err + " count==1 | ";

                                verifying_Left = true;
                                // This nested call starts another worker thread from inside this
                                // one, so the remaining steps of this thread still run afterwards.
                                // count is raised first, so the new thread sees 2.
                                count++;
                                selectFP();
                                leftStarted = true;
                            } else {
                                count++;
                                trackActivity += "morphoDeviceVerify:ret=" + err + " count=" + count + " | ";
                            }

                        } else {
                            // Unlisted codes show the raw number. match is still empty here, so
                            // for a code of -5 the status reads Ralat Morpho: Error code is -5:
                            // with nothing after the colon.
                            err = "Error code is " + ret;
                            String errorDetail = err + ":" + match;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    status_tv.setText("Ralat Morpho: " + errorDetail);
                                }
                            });
                        }

                        final String finalErr = err;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // ret is always non-zero in this branch, so on the third count the
                                // status line shows the error text.
                                if (count == 3) {
                                    if (ret != 0) {
                                        status_tv.setText(finalErr);
                                    } else {
                                        result_tv.setText("CAP JARI TIDAK SEPADAN");
                                    }
                                }
                            }
                        });

                    } else {

                        // Match: result_fp carries the score, and the UI step sets RESULT_OK with
                        // it and opens the success dialog.
                        trackActivity += "morphoDeviceVerify:resultMatching:NOT_ERR | ";

                        match = "MatchingScore: " + resultMatching.getMatchingScore();

                        trackActivity += "morphoDeviceVerify:resultMatching=" + match + " | ";

                        result_fp = "MATCH: " + match;

                        // This runnable and the final one are posted from the same thread in this
                        // order. The final step therefore runs later and replaces CAP JARI SEPADAN
                        // in result_tv with the score text.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                result_tv.setText("CAP JARI SEPADAN");

                                final Intent returnIntent = new Intent();
                                returnIntent.putExtra("result1", "VerifyActivity:morphoDeviceVerify => " + trackActivity);
                                returnIntent.putExtra("nric", param_nric);
                                returnIntent.putExtra("rmin64", param_rmin);
                                returnIntent.putExtra("lmin64", param_lmin);
                                returnIntent.putExtra("result_fp", result_fp);
                                returnIntent.putExtra("tag", TAG);
                                returnIntent.putExtra("mode", param_mode);
                                returnIntent.putExtra("cbmid", cbm_id);
                                setResult(RESULT_OK, returnIntent);

                                showSuccessDialog();

                            }
                        });

                        if (count == 3) {

                            trackActivity += "morphoDeviceVerify:resultMatching:count==3 " + match + " | ";

                            match = "MatchingScore: " + resultMatching.getMatchingScore();
                            result_fp = "MATCH: " + match;
                        }

                        // The result is also set from this thread at once, with the trackActivity
                        // log as it stands at this point.
                        final Intent returnIntent = new Intent();
                        returnIntent.putExtra("result1", "VerifyActivity:morphoDeviceVerify => " + trackActivity);
                        returnIntent.putExtra("nric", param_nric);
                        returnIntent.putExtra("rmin64", param_rmin);
                        returnIntent.putExtra("lmin64", param_lmin);
                        returnIntent.putExtra("result_fp", result_fp);
                        returnIntent.putExtra("tag", TAG);
                        returnIntent.putExtra("mode", param_mode);
                        returnIntent.putExtra("cbmid", cbm_id);
                        setResult(RESULT_OK, returnIntent);
                    }

                }else {

                    trackActivity += "morphoDeviceVerify:buffer=NULL | ";

                    // Reached when the template passed in is null; nothing is sent to the sensor.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            trackActivity += "morphoDeviceVerify:Incorrect template | ";

                            status_tv.setText("Template Tidak Betul");
                            showToastMessage("Incorrect template", Toast.LENGTH_SHORT);
                            Log.d(TAG, "morphoDeviceVerify : incorrect template");
                        }
                    });
                }

                // This final block runs after every attempt, whatever its outcome. Unless this
                // attempt started the left thumb's, whose own final block does it, it clears the
                // verifying flag and the keep-screen-on flag, and restores the start label on the
                // button.
                final String finalMatch = match;
                final boolean finalLeftStarted = leftStarted;
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        trackActivity += "morphoDeviceVerify:finalMatch | ";

                        if (!finalLeftStarted) {
                            verifying = false;
                            rootView.setKeepScreenOn(false);
                            status_tv.setText(" ");
                        }
                        result_tv.setText(finalMatch);

                        // Two mismatches in a round bring count to 3, so the round is reset to the
                        // right thumb and the failure dialog offers to close or retry. Example: if
                        // the left thumb attempt times out instead, count stays 2 and
                        // verifying_Left stays true. The next start press then prompts for the
                        // left thumb, and its mismatch raises count to 3.
                        if (count == 3) {

                            trackActivity += "morphoDeviceVerify:finalMatch:count==3 | ";

                            result_tv.setText(finalMatch);
                            count = 1;
                            verifying_Left = false;
                            dialogShow();
                        }

                        if (!finalLeftStarted) {
                            verify_bt.setText("Mula Padanan");
                        }
                    }
                });

            }
        });

        commandThread.start();
    }

    /**
     * Targets the peripherals service by action inside the com.android.settings package.
     * bindService requires an intent with a package or component set.
     */
    private Intent getAidlIntent() {
        Intent aidlIntent = new Intent();
        aidlIntent.setAction("dramevik.intent.action.CONN_PERIPHERALS_SERVICE_AIDL");
        aidlIntent.setPackage("com.android.settings");
        return aidlIntent;
    }

    /**
     * Receives the peripherals service once onResume binds it. On connection the sensor state is
     * checked, and an alert whose OK only dismisses it warns when the sensor is not usable.
     */
    private ServiceConnection serviceConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // service binded
            mPeripheralsInterface = PeripheralsPowerInterface.Stub.asInterface(service);
            Log.d(TAG, "aidl connect succes");
            if (!getFingerprintSensorState()) {

                AlertDialog dialog = new AlertDialog.Builder(rootView.getContext()).create();
                dialog.setCancelable(false);
                dialog.setTitle(R.string.app_name);
                dialog.setMessage(getString(R.string.noAccessToDevice));
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", (DialogInterface.OnClickListener) null);
                dialog.show();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // service unbinded
            mPeripheralsInterface = null;
            Log.d(TAG, "aidl disconnected");
        }
    };

    /**
     * With the service bound, a switch that is off gives false, a USB role of 2 gives false and a
     * role of 1 gives true. Any other role, a RemoteException or an unbound service falls back to
     * the battery check, which gives false only when the device is charging over USB.
     */
    public boolean getFingerprintSensorState() {
        try {
            if(mPeripheralsInterface != null) {
                boolean ret = mPeripheralsInterface.getFingerPrintSwitch();
                if(!ret) {
                    return false;
                } else {
                    int usbRole = mPeripheralsInterface.getUSBRole();
                    if(usbRole == 2) {
                        return false;
                    }
                    if(usbRole == 1) {
                        return true;
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return !isDevicePluggedToPc();
    }

    /**
     * registerReceiver with a null receiver registers nothing and returns the last sticky
     * ACTION_BATTERY_CHANGED intent. The result is true only when the battery is charging or full
     * and the plug type is USB. AC power, another plug type or a battery that is not charging
     * gives false.
     */
    private boolean isDevicePluggedToPc() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = getApplicationContext().registerReceiver(null, ifilter);
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        if (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL) {
            int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            if (chargePlug == BatteryManager.BATTERY_PLUGGED_USB) {
                Log.d(TAG, "USB plugged");
                return true;
            } else if (chargePlug == BatteryManager.BATTERY_PLUGGED_AC) {
                Log.d(TAG, "Powered by 3.5mm connector");
                return false;
            }
        }
        return false;
    }

    /**
     * Toast display is disabled; the message is ignored.
     *
     * @param message  message that would be shown in toast
     * @param duration Toast.LENGTH_LONG / Toast.LENGTH_SHORT
     */
    private void showToastMessage(String message, int duration) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate finishes the activity with whichever result was last
        // set.
        switch (item.getItemId()) {

            case android.R.id.home: //Id of back arrow button
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Unbinds the service bound in onResume and closes the sensor, so after a resume the next
        // attempt reopens it through initMorphoDevice.
        super.onPause();
        unbindService(serviceConn);
        morphoDevice = closeMorphoDevice(morphoDevice);
        deviceIsSet = false;
    }

    /**
     * Binding is asynchronous, so the sensor check runs later in onServiceConnected. A false
     * return from bindService only logs and shows a toast.
     */
    @Override
    protected void onResume() {
        // bind to AIDL method to read sensor state
        if (!bindService(getAidlIntent(), serviceConn, Context.BIND_AUTO_CREATE)) {
            Log.e(TAG, "System couldn't find the service");
            Toast.makeText(getApplicationContext(), "System couldn't find peripherals service", Toast.LENGTH_SHORT).show();
        }
        super.onResume();
    }

    /**
     * Shows the failure dialog after two mismatches. OK finishes with the result last set, which
     * is the one from the most recent start press. Redo calls onClickVerify, which starts a new
     * round on the right thumb because the final step has already reset verifying, count and
     * verifying_Left. The close icon only dismisses.
     */
    public void dialogShow() {

        trackActivity += "dialogShow() | ";

        // setContentView replaces whatever layout the shared dialog held before, so the views are
        // looked up again each time.
        dialog.setContentView(R.layout.failed_layout_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ImageView imageViewClose = dialog.findViewById(R.id.imageViewClose);
        TextView btnOK = dialog.findViewById(R.id.btnOK);
        TextView btnRedo = dialog.findViewById(R.id.btnRedo);

        imageViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trackActivity += "dialogShow:CLOSE | ";
                dialog.dismiss();
            }
        });

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackActivity += "dialogShow:OK | ";
                dialog.dismiss();
                finish();
            }
        });

        btnRedo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackActivity += "dialogShow:REDO | ";
                onClickVerify(v);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Shows the success dialog after a match. OK finishes with the RESULT_OK and score already
     * set, while the close icon only dismisses and leaves the activity open.
     */
    public void showSuccessDialog() {

        trackActivity += "showSuccessDialog() | ";

        dialog.setContentView(R.layout.success_layout_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ImageView imageViewClose = dialog.findViewById(R.id.imageViewClose);
        TextView btnOK = dialog.findViewById(R.id.btnOK);

        imageViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                trackActivity += "showSuccessDialog:CLOSE | ";
                dialog.dismiss();


            }
        });

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                trackActivity += "showSuccessDialog:OK | ";
                dialog.dismiss();
                finish();
            }
        });


        dialog.show();
    }
}
