/*
 * Drives a two-step thumbprint enrolment on a USB fingerprint sensor and hands the results back to
 * the calling activity as Base64 strings. A tap on the capture button opens a prompt, and its OK
 * starts morphoDeviceCapture, which opens the sensor through initMorphoDevice, runs the blocking
 * capture on a worker thread and posts dialogs back to the UI thread. The FPRight flag chooses
 * which thumb the next capture belongs to: the right thumb is saved first, its OK handler sets
 * FPRight and prompts for the left, and the left thumb's OK handler writes the result intent and
 * finishes. Each thumb is saved under getFilesDir() as a template file, a PNG of the preview and a
 * WSQ file, and the same bytes are Base64-encoded into the rmin_* or lmin_* fields. onResume binds
 * a peripherals power service to check whether the sensor can be reached, and onPause unbinds it
 * and closes the sensor. A separate path, selectFile then morphoDeviceVerify, matches a live
 * finger against a stored .iso-fmr template.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.gemalto.wsq.WSQEncoder;
import com.dramevik.peripherals.PeripheralsPowerInterface;
import com.morpho.android.usb.USBManager;
import com.morpho.morphosmart.sdk.CallbackMask;
import com.morpho.morphosmart.sdk.Coder;
import com.morpho.morphosmart.sdk.CompressionAlgorithm;
import com.morpho.morphosmart.sdk.DetectionMode;
import com.morpho.morphosmart.sdk.EnrollmentType;
import com.morpho.morphosmart.sdk.LatentDetection;
import com.morpho.morphosmart.sdk.MatchingStrategy;
import com.morpho.morphosmart.sdk.MorphoDevice;
import com.morpho.morphosmart.sdk.ResultMatching;
import com.morpho.morphosmart.sdk.Template;
import com.morpho.morphosmart.sdk.TemplateFVPType;
import com.morpho.morphosmart.sdk.TemplateList;
import com.morpho.morphosmart.sdk.TemplateType;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Every exit path fills the same extras: result1, rmin_tmp/wsq/img, lmin_tmp/wsq/img, nric and
 * tag. result1 names the step that produced the result, and callers must use it to tell success
 * from sensor or USB failure, because those failures are also reported as RESULT_OK.
 */
public class CaptureActivity extends AppCompatActivity{

    public static final int REQUEST_CODE = 47130;
	private static final int REQUEST_EXTERNAL_STORAGE = 1;
	/**
	 * Both storage permissions are requested together, but verifyStoragePermissions checks only
	 * the write permission when deciding whether to ask.
	 */
	private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

	private String TAG = "CaptureActivity";
	private String title = "";						//activity title

	private View rootView;
	private AppCompatTextView title_tv = null;
	private AppCompatButton capture_bt = null;
	private AppCompatButton saveEnroll_bt = null;
	private AppCompatTextView status_tv = null;
	private AppCompatTextView result_tv = null;

	private TextView label_tv = null;
    private TextView nric_tv = null;

	private ProgressBar progressBar;
	/**
	 * The capture dialogs cast this view's drawable to BitmapDrawable and also render the view
	 * itself, so it must show the finger image as a bitmap by the time OK is pressed.
	 */
	ImageView img1;

	/**
	 * Opened lazily by morphoDeviceCapture or morphoDeviceVerify and released through
	 * closeMorphoDevice; null means no sensor is open.
	 */
	private MorphoDevice morphoDevice;
	private Template template;
	private File templateFile;
	/**
	 * fileList and list are parallel: getfile appends a File and its name at the same index, and
	 * selectFile relies on that to map a name lookup back to its File.
	 */
	private ArrayList<File> fileList = new ArrayList<File>();
	private List<String> list = new ArrayList<String>();
	/**
	 * Passed to every capture and verify call as the SDK receiver for the callback events chosen
	 * in callbackCmd.
	 */
	CbmProcessObserver processObserver;

	/**
	 * True from the prompt's OK until the worker's final reset step; a further OK while it is true
	 * and deviceIsSet is set stops the live acquisition instead of starting another.
	 */
	private boolean capturing = false;
	private boolean verifying = false;

	/**
	 * False means the next successful capture is stored as the right thumb, true means the left;
	 * it is set to true only in the right thumb's OK handler.
	 */
	private boolean FPRight = false;
	/**
	 * Set after an open attempt in morphoDeviceCapture or morphoDeviceVerify and cleared when the
	 * device is closed; the prompt handlers treat "capturing but not set" as the sensor still
	 * starting up.
	 */
	private boolean deviceIsSet = false;

	/**
	 * Base64 (NO_WRAP) of the right thumb's template, WSQ and PNG bytes, with the lmin_* fields
	 * below doing the same for the left thumb; each stays empty until that thumb's file is
	 * written.
	 */
	private String rmin_tmp64 = "";
	private String rmin_wsq64 = "";
    private String rmin_img64 = "";
    private String lmin_tmp64 = "";
    private String lmin_wsq64 = "";
    private String lmin_img64 = "";
    /**
     * Comes from the nric extra and may be null when the extra is absent; it is echoed back
     * unchanged in every result.
     */
    private String param_nric = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The permission request is asynchronous, so setup continues without waiting for the
        // user's answer.
        verifyStoragePermissions(this);

		setContentView(R.layout.activity_capture);

        Toolbar toolbar = findViewById(R.id.toolbar);

		title_tv = toolbar.findViewById(R.id.action_bar_title);
		getSupportActionBar();

		// TITLE is read only when extras exist, so title keeps its empty default for an intent
		// without extras.
		if(getIntent() != null && getIntent().getExtras() != null) {
			title = getIntent().getStringExtra("TITLE");
		}

		rootView = findViewById(android.R.id.content).getRootView();
		capture_bt = findViewById(R.id.btn_capture);
		// This looks up btn_capture, the same view as capture_bt, so both fields refer to one
		// button.
		saveEnroll_bt = findViewById(R.id.btn_capture);
		progressBar = findViewById(R.id.progressbar);
		status_tv = findViewById(R.id.tv_status);
		result_tv = findViewById(R.id.tv_result);
		label_tv = findViewById(R.id.textView2);
		nric_tv  = findViewById(R.id.textView3);
		img1 = findViewById(R.id.iv_fpImg);

        capture_bt.setText("Mula Imbas");
        // Must come after the findViewById calls because it writes into nric_tv.
        getParseExtras();

		// Records a default RESULT_CANCELED carrying the still-empty payload fields, so the extras
		// set is complete from the start; later setResult calls replace it.
		Intent returnIntent = new Intent();
        returnIntent.putExtra("result1", "CaptureActivity:onCreate");
        returnIntent.putExtra("rmin_tmp" , rmin_tmp64);
		returnIntent.putExtra("rmin_wsq" , rmin_wsq64);
        returnIntent.putExtra("rmin_img" , rmin_img64);
        returnIntent.putExtra("lmin_tmp" , lmin_tmp64);
        returnIntent.putExtra("lmin_wsq" , lmin_wsq64);
        returnIntent.putExtra("lmin_img" , lmin_img64);
        returnIntent.putExtra("nric" , param_nric);
        returnIntent.putExtra("tag" , TAG);

        setResult(Activity.RESULT_CANCELED, returnIntent);

		progressBar.setVisibility(View.INVISIBLE);

		// The eight values are x/y radius pairs for the four corners. The fill paint is
		// transparent and the ClipDrawable reveals it from the left as progress grows, so the
		// bar's progress fill draws nothing visible.
		float[] roundedCorners = new float[] { 5, 5, 5, 5, 5, 5, 5, 5 };
		ShapeDrawable pgDrawable = new ShapeDrawable(new RoundRectShape(roundedCorners, null, null));

		pgDrawable.getPaint().setColor(Color.TRANSPARENT);
		ClipDrawable progress = new ClipDrawable(pgDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
		progressBar.setProgressDrawable(progress);

		// Resets the flow so the first capture after creation targets the right thumb.
		FPRight = false;
        capturing = false;
		deviceIsSet = false;

		// Built only after rootView is known, because the observer is given the root view.
		processObserver = new CbmProcessObserver(rootView);
	}

    /**
     * Holds the binding opened in onResume. On connect it queries the sensor's power state, and
     * when getFingerprintSensorState reports no access it shows a non-cancelable notice whose OK
     * only closes the dialog.
     */
    private ServiceConnection serviceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mPeripheralsInterface = PeripheralsPowerInterface.Stub.asInterface(service);
            Log.d(TAG, "aidl connect succes");

            boolean fpPower = getFingerprintSensorState();
            if(! fpPower) {
                final AlertDialog alertDialog = new AlertDialog.Builder(rootView.getContext()).create();

                alertDialog.setCancelable(false);
                alertDialog.setTitle(R.string.app_name);
                alertDialog.setMessage(getString(R.string.noAccessToDevice));
                alertDialog.setButton(Dialog.BUTTON_NEUTRAL, "Ok", (DialogInterface.OnClickListener) null);
                alertDialog.show();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so that getFingerprintSensorState falls back to the USB plug check instead
            // of calling a disconnected binder.
            mPeripheralsInterface = null;
            Log.d(TAG, "aidl disconnected");
        }
    };

	/**
	 * Static so it can be used for any activity; REQUEST_EXTERNAL_STORAGE is the request code that
	 * comes back with the user's answer.
	 */
	public static void verifyStoragePermissions(Activity activity) {
		// Check if we have write permission
		int permission = ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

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
	 * When nric is absent, the text view keeps its layout text and param_nric stays null.
	 */
	public void getParseExtras()
    {
        param_nric = getIntent().getStringExtra("nric");
        if(param_nric != null)
            nric_tv.setText(param_nric);
    }


	/**
	 * Acts only while FPRight is false, that is, before the right thumb is saved; after that, the
	 * left thumb is driven from the follow-up dialog. The OK handler has three outcomes: start a
	 * capture when idle, stop and close the sensor when a capture is running and the device was
	 * set, or otherwise ask the user to retry.
	 */
	public void onClickCapture(View v) {

		Log.d(TAG, "onClickCapture");

		if(!FPRight) {
				label_tv.setText("Letakkan Ibu Jari KANAN di pengimbas:");

				final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

				alertDialog.setCancelable(false);
				alertDialog.setTitle("MTU SDK");
				alertDialog.setMessage("Sila letakkan Ibu Jari 'KANAN' di pengimbas");
				alertDialog.setButton(Dialog.BUTTON_NEUTRAL, "OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (!capturing) {
									capturing = true;
									// Keeps the screen awake during the capture; the worker
									// thread's final UI step and the stop branch both turn it off
									// again.
									rootView.setKeepScreenOn(true);
									progressBar.setVisibility(View.VISIBLE);
									result_tv.setText("");
									// Returns as soon as the worker thread has started, so the
									// button label below changes while the capture is still
									// running.
									morphoDeviceCapture();
									capture_bt.setText(R.string.stop);
								} else if (capturing && deviceIsSet) {
									rootView.setKeepScreenOn(false);
									// Reassigning the field keeps the old reference if closing
									// threw, because closeMorphoDevice then returns the same
									// object.
									morphoDevice = closeMorphoDevice(morphoDevice);
									capture_bt.setText("Mula Imbas");
									capturing = false;
									deviceIsSet = false;
								} else {
									showToastMessage("Device is being initialized, please try again", Toast.LENGTH_SHORT);
								}
							}
				});
				alertDialog.show();
		}

	}

	/**
	 * Registers the USB permission action with the SDK's USB manager, enumerates sensors and opens
	 * the first one. Exactly one attached device is required: zero or several show a dialog whose
	 * OK finishes with result1 CaptureActivity:initMorphoDevice. A failed enumeration or open
	 * finishes at once with USB_ERROR or MORPHO_ERROR. The returned device is non-null only when
	 * enumeration and opening both returned 0 and one device was found.
	 */
	public MorphoDevice initMorphoDevice()
	{
		Log.d(TAG, "initMorphoDevice");

		USBManager.getInstance().initialize(CaptureActivity.this, "com.morpho.morphosample.USB_ACTION",true);
		MorphoDevice morphoDevice = new MorphoDevice();
		Integer nbUsbDevice = new Integer(0);
		// A return of 0 means only that the enumeration call succeeded; the device count is
		// checked separately below.
		int ret = morphoDevice.initUsbDevicesNameEnum(nbUsbDevice);

		if (ret == 0)
		{
			if (nbUsbDevice != 1)
			{
				// Finishing waits until the user confirms this dialog, unlike the two error paths
				// below, which finish immediately after their toast.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						final AlertDialog alertDialog = new AlertDialog.Builder(rootView.getContext()).create();

						alertDialog.setCancelable(false);
						alertDialog.setTitle("MTU SDK");
						alertDialog.setMessage(getString(R.string.noAccessToDevice));
						alertDialog.setButton(Dialog.BUTTON_NEUTRAL, "OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialogInterface, int i) {


										Intent returnIntent = new Intent();
										returnIntent.putExtra("result1", "CaptureActivity:initMorphoDevice");
										returnIntent.putExtra("rmin_tmp" , "");
										returnIntent.putExtra("rmin_wsq" , "");
										returnIntent.putExtra("rmin_img" , "");
										returnIntent.putExtra("lmin_tmp" , "");
										returnIntent.putExtra("lmin_wsq" , "");
										returnIntent.putExtra("lmin_img" , "");
										returnIntent.putExtra("nric", param_nric);
                                        returnIntent.putExtra("tag" , TAG);
										// RESULT_OK is used even for this failure: result1 carries
										// the reason and every payload string is empty.
										setResult(Activity.RESULT_OK, returnIntent);


                                        finish();
									}
								});


						alertDialog.show();


					}
				});
			}
			else
			{
				// Index 0 is the only entry, because this branch is reached only with a count of
				// one.
				String sensorName = morphoDevice.getUsbDeviceName(0);

				ret = morphoDevice.openUsbDevice(sensorName, 0);

				if (ret != 0)
				{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showToastMessage("Error opening USB device", Toast.LENGTH_SHORT);
						}
					});

					Intent returnIntent = new Intent();
					returnIntent.putExtra("result1", "CaptureActivity:MORPHO_ERROR");
					returnIntent.putExtra("rmin_tmp" , "");
					returnIntent.putExtra("rmin_wsq" , "");
					returnIntent.putExtra("rmin_img" , "");
					returnIntent.putExtra("lmin_tmp" , "");
					returnIntent.putExtra("lmin_wsq" , "");
					returnIntent.putExtra("lmin_img" , "");
					returnIntent.putExtra("nric" , param_nric);
                    returnIntent.putExtra("tag" , TAG);

					setResult(Activity.RESULT_OK, returnIntent);

                    finish();
				}
			}
		}
		else
		{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showToastMessage("Error initializing USB device", Toast.LENGTH_SHORT);
				}
			});

			Intent returnIntent = new Intent();
			returnIntent.putExtra("result1", "CaptureActivity:USB_ERROR");
			returnIntent.putExtra("rmin_tmp" , "");
			returnIntent.putExtra("rmin_wsq" , "");
			returnIntent.putExtra("rmin_img" , "");
			returnIntent.putExtra("lmin_tmp" , "");
			returnIntent.putExtra("lmin_wsq" , "");
			returnIntent.putExtra("lmin_img" , "");
			returnIntent.putExtra("nric" , param_nric);
			returnIntent.putExtra("tag" , TAG);

			setResult(Activity.RESULT_OK, returnIntent);


            finish();
		}
		// Example: enumeration returns 0 and finds one sensor, but openUsbDevice returns nonzero;
		// ret is then nonzero, so null is returned and both callers stop at their null check.
		return ret == 0 && nbUsbDevice == 1 ? morphoDevice : null;
	}

	/**
	 * Cancels any live acquisition before closing, and returns null on success so the caller can
	 * clear its field by assignment. If either call throws, the exception is logged and the
	 * original reference comes back unchanged; a null input returns null.
	 */
	public MorphoDevice closeMorphoDevice(MorphoDevice md)
	{
		if (md != null){
			Log.d(TAG, "closeMorphoDevice");
			try {
				md.cancelLiveAcquisition();
				md.closeDevice();
                md = null;
			}
			catch (Exception e) {
				Log.e(TAG, "closeMorphoDevice : " + e.getMessage());
			}
		}

		return md;
	}

	/**
	 * Called from dialog handlers on the UI thread. The sensor is opened there, and the blocking
	 * capture then runs on its own thread, which posts every UI change back with runOnUiThread. It
	 * captures one finger into one ISO FMR template, then posts a confirmation dialog whose OK
	 * saves the files for whichever thumb FPRight selects.
	 */
	public void morphoDeviceCapture()
	{
		if (morphoDevice == null){
			morphoDevice = initMorphoDevice();
			// Set after any open attempt, whether or not it succeeded; the null check below then
			// ends the call when opening failed.
			deviceIsSet = true;
		}
		if (morphoDevice == null) {
			return;
		}

		Log.d(TAG, "morphoDeviceCapture");

		Thread commandThread = new Thread(
				new Runnable() {
					public void run() {
						// Parameters initializing
						int acquisitionThreshold = 0;
						int advancedSecurityLevelsRequired = 0;
						int timeOut = 30;
						int fingerNumber = 1;
						int maxSizeTemplate = 512;
						int callbackCmd = 0;
						int detectModeChoice = 0;

						String alertMessage = "";
                        String useridtxt = "testmtu";
						TemplateType templateType = TemplateType.MORPHO_PK_ISO_FMR;
						TemplateFVPType templateFVPType = TemplateFVPType.MORPHO_NO_PK_FVP;
						EnrollmentType enrollType = EnrollmentType.ONE_ACQUISITIONS;
						LatentDetection latentDetection = LatentDetection.LATENT_DETECT_ENABLE;
						Coder coderChoice = Coder.MORPHO_DEFAULT_CODER;
						CompressionAlgorithm compressAlgo = CompressionAlgorithm.MORPHO_NO_COMPRESS;
						int compressRate = 0;
						// The two detection flags are OR-ed into one bitmask. The callback mask
						// below likewise selects the command, image and two quality events that
						// processObserver receives.
						detectModeChoice = DetectionMode.MORPHO_ENROLL_DETECT_MODE.getValue()
								| DetectionMode.MORPHO_FORCE_FINGER_ON_TOP_DETECT_MODE.getValue();
						TemplateList templateList = new TemplateList();

						callbackCmd = CallbackMask.MORPHO_CALLBACK_COMMAND_CMD.getValue()
								| CallbackMask.MORPHO_CALLBACK_IMAGE_CMD.getValue()
								| CallbackMask.MORPHO_CALLBACK_CODEQUALITY.getValue()
								| CallbackMask.MORPHO_CALLBACK_DETECTQUALITY.getValue();

						// Blocks this worker thread until a finger is captured, the timeout
						// expires or the acquisition is cancelled (closeMorphoDevice calls
						// cancelLiveAcquisition); on success the template is placed in
						// templateList.
						int ret = morphoDevice.capture(timeOut,
								acquisitionThreshold,
								advancedSecurityLevelsRequired,
								fingerNumber,
								templateType,
								templateFVPType,
								maxSizeTemplate,
								enrollType,
								latentDetection,
								coderChoice,
								detectModeChoice,
								compressAlgo,
								compressRate,
								templateList,
								callbackCmd,
								processObserver);

						Log.d(TAG, "morphoDeviceCapture ret = " + ret);

						if (ret != 0)
						{
							final String err;
							if (ret == -19) { //timeout
								err = "Capture failed : timeout";
							}
							else if (ret == -26) { //abort
								err = "Capture aborted";
							}
							else if (ret == -72) { //device not available
								err = "Device is not available";
							}
							else {
								err = "Error code is " + ret;
							}

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showToastMessage(err, Toast.LENGTH_SHORT);
								}
							});
						}
						else {
							int nbTemplate = templateList.getNbTemplate();
							Log.d(TAG, "morphoDeviceCapture nbTemplate = " + nbTemplate);

							// Only the one-template case is saved; any other count falls through
							// to the reset step with nothing stored.
							if (nbTemplate == 1)
							{
								String fileName = "";
								String fileWSQ_left = "";
								String fileWSQ_right = "";
                                String fileImg_left = "";
                                String fileImg_right = "";
                                Template t;
								SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
								sdf.format(new Date());

								// Files go to internal app storage under fixed names, so each
								// capture overwrites the previous one, for example
								// <filesDir>/testmtu_R.png and testmtu_R.wsq for the right thumb,
								// plus the template file named with the template type's extension.
								File root = getFilesDir();

								// The old right-thumb Base64 fields are cleared first, so a failed
								// save leaves them empty rather than holding values from an
								// earlier attempt.
								if (!FPRight) {
                                    rmin_tmp64 = "";
									rmin_wsq64 = "";
                                    rmin_img64 = "";
									fileName = root + "/" + useridtxt + "_R";
									fileName += templateType.getExtension();

									fileWSQ_right = root + "/" + useridtxt + "_R";
									fileWSQ_right += ".wsq";

									fileImg_right = root + "/" + useridtxt + "_R";
									fileImg_right += ".png";

									alertMessage += "Ibu Jari KANAN telah didaftarkan ";
									// The template is read here on the worker thread; the dialog
									// handler uses only this captured Template.
									t = templateList.getTemplate(0);

									final String finalAlertMessage = alertMessage;
									final String filename = fileName;
									final String filename_wsq_right = fileWSQ_right;
								    final String filename_image_right = fileImg_right;

									// This dialog is posted before the reset runnable at the end
									// of run(), so it appears first and the reset (FPRight=false,
									// capturing=false) runs after it. The files are written only
									// when OK is pressed, so setting FPRight to true there still
									// holds after the reset.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {

											final AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());
											builder.setTitle("MTU SDK");
											builder.setCancelable(false);
											builder.setMessage(finalAlertMessage);

											builder.setPositiveButton("OK",
													new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int which) {
															try {
																String logProcess = "[START]";

																// Each output is written to disk and then
																// Base64-encoded from the same bytes, in the order
																// template, PNG, WSQ; an exception in the template
																// or PNG step skips everything after it.
																FileOutputStream fs = new FileOutputStream(filename);
																fs.write(t.getData());
																fs.close();
                                                                rmin_tmp64 = Base64.encodeToString(t.getData(), Base64.NO_WRAP);

																//SECOND SAVE IMAGE IN PNG
                                                                Drawable dr = img1.getDrawable();
                                                                // The cast requires img1's drawable to be a
                                                                // BitmapDrawable. The PNG is that bitmap as stored,
                                                                // and the quality value 100 has no effect for the
                                                                // lossless PNG format.
                                                                Bitmap bitmap = ( (BitmapDrawable)dr ).getBitmap();
                                                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                                                byte[] img_byte_val = stream.toByteArray();

                                                                FileOutputStream fsImg = new FileOutputStream(filename_image_right);
                                                                fsImg.write(img_byte_val);
                                                                fsImg.close();
                                                                rmin_img64 = Base64.encodeToString(img_byte_val, Base64.NO_WRAP);

																//THIRD SAVE THE IMAGE AS WSQ
                                                                Drawable dr2 = img1.getDrawable();
                                                                Bitmap bitmap2 = ( (BitmapDrawable)dr2 ).getBitmap();
                                                                ByteArrayOutputStream stream2 = new ByteArrayOutputStream();

                                                                // The WSQ input is not the drawable's bitmap but the
                                                                // view rendered at its on-screen size into an
                                                                // ARGB_8888 bitmap, then round-tripped through PNG
                                                                // and decoded. A view with zero width or height
                                                                // makes createBitmap throw.
                                                                Bitmap bmpFPIR = Bitmap.createBitmap(img1.getWidth(), img1.getHeight(), Bitmap.Config.ARGB_8888);
                                                                Canvas canvas = new Canvas(bmpFPIR);
                                                                img1.draw(canvas);

                                                            	bmpFPIR.compress(Bitmap.CompressFormat.PNG, 100, stream2);
								                                byte[] bitmapdata = stream2.toByteArray();
                                                                Bitmap bmpFPI = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);


                                                                if(bmpFPI == null) logProcess += "[BITMAPR:NULL]";
                                                                else
                                                                    logProcess += "[BITMAPR:OK]";

																try {
                                                                    logProcess += "[ENCODINGR]";

																	byte[] bitmap_wsq_right_val = wsqEncoder(bmpFPI);
																	logProcess += "[ENCODEDR]";

																	// A null WSQ result skips the file and leaves
																	// rmin_wsq64 empty, while the template and PNG
																	// results already stored are kept.
																	if(bitmap_wsq_right_val == null) {
                                                                        logProcess += "[FILER: WSQDATA NULL]";
                                                                    }
																	else {
                                                                        logProcess += "[FILER: WSQDATA OK]";
                                                                        final FileOutputStream fs2 = new FileOutputStream(filename_wsq_right);
                                                                        fs2.write(bitmap_wsq_right_val);
                                                                        fs2.close();
                                                                    }


                                                                    logProcess += "[BASE64R]";
																	rmin_wsq64 = bitmap_wsq_right_val == null ? "" : Base64.encodeToString(bitmap_wsq_right_val, Base64.NO_WRAP);

																} catch (final IOException ioe) {
																	logProcess += "[ENCODING-ERR]" + ioe.getMessage();
																}
																// From here on, the next successful capture is
																// stored as the left thumb.
																FPRight = true;
																capturing = false;

                                                                label_tv.setText("Letakkan Ibu Jari KIRI di pengimbas:");

                                                                final AlertDialog alertDialog = new AlertDialog.Builder(rootView.getContext()).create();

                                                                alertDialog.setCancelable(false);
                                                                alertDialog.setTitle(R.string.app_name);
                                                                alertDialog.setMessage("Sila letakkan Ibu Jari 'KIRI' di pengimbas");
                                                                // This OK handler repeats the start/stop/retry logic
                                                                // of onClickCapture, because onClickCapture ignores
                                                                // clicks once FPRight is true.
                                                                alertDialog.setButton(Dialog.BUTTON_NEUTRAL, "OK",
                                                                        new DialogInterface.OnClickListener() {
                                                                            public void onClick(DialogInterface dialog, int which) {
                                                                                if (!capturing) {
                                                                                    capturing = true;
                                                                                    rootView.setKeepScreenOn(true);
                                                                                    progressBar.setVisibility(View.VISIBLE);
                                                                                    result_tv.setText("");
                                                                                    morphoDeviceCapture();
                                                                                    capture_bt.setText(R.string.stop);
                                                                                } else if (capturing && deviceIsSet) {
                                                                                    rootView.setKeepScreenOn(false);
                                                                                    morphoDevice = closeMorphoDevice(morphoDevice);
                                                                                    capture_bt.setText(R.string.capture);
                                                                                    capturing = false;
                                                                                    deviceIsSet = false;
                                                                                } else {
                                                                                    showToastMessage("Device is being initialized, please try again", Toast.LENGTH_SHORT);
                                                                                }
                                                                            }
                                                                        });
                                                                alertDialog.show();

															} catch (FileNotFoundException e) {
																Log.e(TAG, "Cannot write in " + filename + " " + e.getMessage());
																result_tv.setText("Cannot write in " + filename);
                                                            } catch (IOException e) {
																Log.e(TAG, "FileOutputStream : " + e.getMessage());
																result_tv.setText("FileOutputStream : " + e.getMessage());
															}
														}
													});
											builder.show();
										}
									});

								} else
								{
									// Left thumb: the same steps with _L file names, but here the
									// OK handler ends the activity with both thumbs' fields in the
									// result.
									lmin_tmp64 = "";
                                    lmin_wsq64 = "";
                                    lmin_img64 = "";
									fileName = root + "/" + useridtxt + "_L";
									fileName += templateType.getExtension();

									fileWSQ_left = root + "/" + useridtxt + "_L";
                                    fileWSQ_left += ".wsq";
                                    fileImg_left = root + "/" + useridtxt + "_L";
                                    fileImg_left += ".png";


									alertMessage += "Ibu Jari KIRI telah didaftarkan";
									t = templateList.getTemplate(0);

									final String finalAlertMessage = alertMessage;
									final String filename = fileName;
									final String filename_wsq_left = fileWSQ_left;
                                	final String filename_image_left = fileImg_left;

									runOnUiThread(new Runnable() {
										@Override
										public void run() {

											final AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());
											builder.setTitle("MTU SDK");
											builder.setCancelable(false);
											builder.setMessage(finalAlertMessage);
											builder.setPositiveButton("OK",
													new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int which) {
															try {
																String logProcess = "[START]";

																FileOutputStream fs = new FileOutputStream(filename);
																fs.write(t.getData());
																fs.close();
																lmin_tmp64 = Base64.encodeToString(t.getData(), Base64.NO_WRAP);

																//SECOND SAVE IMAGE IN PNG
																Drawable dr = img1.getDrawable();
																Bitmap bitmap = ( (BitmapDrawable)dr ).getBitmap();
																ByteArrayOutputStream stream = new ByteArrayOutputStream();
																bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
																byte[] img_byte_val = stream.toByteArray();


																FileOutputStream fsImg = new FileOutputStream(filename_image_left);
																fsImg.write(img_byte_val);
																fsImg.close();
                                                                lmin_img64 = Base64.encodeToString(img_byte_val, Base64.NO_WRAP);

																//THIRD SAVE THE IMAGE AS WSQ

																Drawable dr2 = img1.getDrawable();
																Bitmap bitmap2 = ( (BitmapDrawable) dr2 ).getBitmap();
																ByteArrayOutputStream stream2 = new ByteArrayOutputStream();

																Bitmap bmpFPIL = Bitmap.createBitmap(img1.getWidth(), img1.getHeight(), Bitmap.Config.ARGB_8888);
																Canvas canvas = new Canvas(bmpFPIL);
																img1.draw(canvas);

                                                            	bmpFPIL.compress(Bitmap.CompressFormat.PNG, 100, stream2);
								                                byte[] bitmapdata = stream2.toByteArray();
                                                                Bitmap bmpFPI = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);

																if(bmpFPI == null) logProcess += "[BITMAPL:NULL]";
																else
																	logProcess += "[BITMAPL:OK]";



																try {


																	logProcess += "[ENCODINGL]";
																	byte[] bitmap_wsq_left_val = wsqEncoder(bmpFPI);
																	logProcess += "[ENCODEDL]";

																	if(bitmap_wsq_left_val == null) {
																		logProcess += "[FILEL: WSQDATA NULL]";
																	}
																	else {
																		logProcess += "[FILEL: WSQDATA OK]";
																		final FileOutputStream fs3 = new FileOutputStream(filename_wsq_left);
																		fs3.write(bitmap_wsq_left_val);
																		fs3.close();
																	}

																	logProcess += "[BASE64L]";
																	lmin_wsq64 = bitmap_wsq_left_val == null ? "" : Base64.encodeToString(bitmap_wsq_left_val, Base64.NO_WRAP);

																} catch (final IOException ioe) {
																	logProcess += "[ENCODING-ERR]" + ioe.getMessage();
																}

																// result1 CaptureActivity:morphoDeviceCapture marks
																// full two-thumb success; the rmin_* values come
																// from the earlier right-thumb save.
																Intent returnIntent = new Intent();
																returnIntent.putExtra("result1", "CaptureActivity:morphoDeviceCapture");
																returnIntent.putExtra("rmin_tmp" , rmin_tmp64);
																returnIntent.putExtra("rmin_wsq" , rmin_wsq64);
																returnIntent.putExtra("rmin_img" , rmin_img64);
																returnIntent.putExtra("lmin_tmp" , lmin_tmp64);
																returnIntent.putExtra("lmin_wsq" , lmin_wsq64);
																returnIntent.putExtra("lmin_img" , lmin_img64);
																returnIntent.putExtra("nric", param_nric);
																returnIntent.putExtra("tag" , TAG);

																setResult(Activity.RESULT_OK, returnIntent);


																finish();

															} catch (FileNotFoundException e) {
																Log.e(TAG, "FileNotFoundException: Cannot write in " + filename + " " + e.getMessage());

																Intent returnIntent = new Intent();
																returnIntent.putExtra("result1", "FileNotFoundException: " + e.getMessage());
																returnIntent.putExtra("rmin_tmp", rmin_tmp64);
																returnIntent.putExtra("rmin_wsq", rmin_wsq64);
																returnIntent.putExtra("rmin_img", rmin_img64);
																returnIntent.putExtra("lmin_tmp", lmin_tmp64);
																returnIntent.putExtra("lmin_wsq", lmin_wsq64);
																returnIntent.putExtra("lmin_img", lmin_img64);
																returnIntent.putExtra("nric", param_nric);
																returnIntent.putExtra("tag" , TAG);

																setResult(Activity.RESULT_OK, returnIntent);


																finish();



															} catch (IOException e) {

																Log.e(TAG, "FileOutputStream: " + e.getMessage());
																Intent returnIntent = new Intent();
																returnIntent.putExtra("result1", "IOException: " + e.getMessage());
																returnIntent.putExtra("rmin_tmp", rmin_tmp64);
																returnIntent.putExtra("rmin_wsq", rmin_wsq64);
																returnIntent.putExtra("rmin_img", rmin_img64);
																returnIntent.putExtra("lmin_tmp", lmin_tmp64);
																returnIntent.putExtra("lmin_wsq", lmin_wsq64);
																returnIntent.putExtra("lmin_img", lmin_img64);
																returnIntent.putExtra("nric", param_nric);
																returnIntent.putExtra("tag" , TAG);

																setResult(Activity.RESULT_OK, returnIntent);


																finish();
															} catch(Exception e){
																Log.e(TAG, "Exception: " + e.getMessage());
																Intent returnIntent = new Intent();
																returnIntent.putExtra("result1", "\u00cbxception: " + e.getMessage());
																returnIntent.putExtra("rmin_tmp", rmin_tmp64);
																returnIntent.putExtra("rmin_wsq", rmin_wsq64);
																returnIntent.putExtra("rmin_img", rmin_img64);
																returnIntent.putExtra("lmin_tmp", lmin_tmp64);
																returnIntent.putExtra("lmin_wsq", lmin_wsq64);
																returnIntent.putExtra("lmin_img", lmin_img64);
																returnIntent.putExtra("nric", param_nric);
																returnIntent.putExtra("tag" , TAG);

																setResult(Activity.RESULT_OK, returnIntent);


																finish();
															}
														}
													});
											builder.show();
										}
									});
								}

							}
						}

						// Runs after every capture outcome, success or failure. It resets the
						// progress UI and returns the flow to the right thumb, so a failed
						// left-thumb capture restarts from the right thumb on the next button
						// press.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressBar.setVisibility(View.INVISIBLE);
								progressBar.setProgress(0);
								status_tv.setText("");
								FPRight = false;
								capturing = false;
								rootView.setKeepScreenOn(false);
                                capture_bt.setText("Mula Imbasan");
							}
						});
					}
				});

		commandThread.start();

	}

	/**
	 * Both thumb handlers share this encoding call; an IOException from the encoder reaches the
	 * caller's WSQ catch block.
	 */
	public byte[] wsqEncoder(Bitmap bmp) throws IOException {

		final WSQEncoder wsqEncoder = new WSQEncoder(bmp);

		return wsqEncoder.encode();

	}

	/**
	 * Opens the sensor the same way as morphoDeviceCapture. A worker thread then loads
	 * templateFile through readFile, wraps it as a single ISO FMR template and asks the sensor to
	 * match a live finger against it. templateFile must be set first, which selectFile does before
	 * calling this.
	 */
	public void morphoDeviceVerify()
	{
		if (morphoDevice == null){
			morphoDevice = initMorphoDevice();
			deviceIsSet = true;
		}
		if (morphoDevice == null) {
			return;
		}

		Log.d(TAG, "morphoDeviceVerify");

		Thread commandThread = new Thread(
				new Runnable() {
					public void run() {
						String message = "";
						int timeOut = 30;
						// These are the matching settings passed to verify; the callback mask here
						// includes only the command and image events.
						int far = 5;
						Coder coder = Coder.MORPHO_MSO_V9_CODER;
						int callbackCmd = 0;
						int mode = 0;

						mode = DetectionMode.MORPHO_ENROLL_DETECT_MODE.getValue()
								| DetectionMode.MORPHO_FORCE_FINGER_ON_TOP_DETECT_MODE.getValue();
						MatchingStrategy matchingStrategy = MatchingStrategy.MORPHO_STANDARD_MATCHING_STRATEGY;
						TemplateList templateList = new TemplateList();
						callbackCmd = CallbackMask.MORPHO_CALLBACK_IMAGE_CMD.getValue()
								| CallbackMask.MORPHO_CALLBACK_COMMAND_CMD.getValue();

						ResultMatching resultMatching = new ResultMatching();

						// A null buffer means the file could not be read; the user then gets only
						// the incorrect-template notice and an empty result text.
						byte[] buffer = readFile();
						if (buffer != null)
						{
							// The field is replaced on each verify. Its type is fixed to ISO FMR,
							// the format that selectFile looks for by extension.
							template = new Template();
							template.setData(buffer);
							template.setTemplateType(TemplateType.MORPHO_PK_ISO_FMR);
							templateList.putTemplate(template);

							int ret = morphoDevice.verify(timeOut,
									far,
									coder,
									mode,
									matchingStrategy.getValue(),
									templateList,
									callbackCmd,
									processObserver,
									resultMatching);

							Log.d(TAG, "morphoDeviceVerify ret = " + ret);

							if (ret != 0)
							{
								final String err;
								if (ret == -19) { //timeout
									err = "Verify process failed : timeout";
								}
								else if (ret == -26) { //abort
									err = "Verify process aborted";
								}
								else if (ret == -72) { //device not available
									err = "Device is not available";
								}
								else if (ret == -75 || ret == -8){
									err = "Authentication or Identification failed";
									message = "Template doesn't match";
								}
								else {
									err = "Error code is " + ret;
								}

								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										showToastMessage(err, Toast.LENGTH_SHORT);
									}
								});
							}
							else
							{
								message = "Matching score: " + resultMatching.getMatchingScore();
							}
						}
						else
						{
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showToastMessage("Incorrect template", Toast.LENGTH_SHORT);
									Log.d(TAG, "morphoDeviceVerify : incorrect template");
								}
							});
						}

						final String finalMessage = message;
						// Always runs last, even after a read failure, so verifying is cleared and
						// the capture button reappears in every outcome.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								verifying = false;
								rootView.setKeepScreenOn(false);
								status_tv.setText(" ");
								result_tv.setText(finalMessage);

                                capture_bt.setVisibility(View.VISIBLE);
							}
						});

					}
				});

		commandThread.start();
	}

	private void showSaveEnroll() {
        if (saveEnroll_bt != null)
            saveEnroll_bt.setVisibility(View.VISIBLE);

        saveEnroll_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

    }

	/**
	 * Rebuilds the file lists from scratch, then looks for the exact name userId + ".iso-fmr". For
	 * example, userId "A12" matches only A12.iso-fmr in the top level of getFilesDir(). On a hit,
	 * templateFile is set and verification starts; on a miss, the verify state is cleared and the
	 * capture button is shown again without any message.
	 */
	public void selectFile(String userId)
	{
		File root = getFilesDir();
		// Both lists must be cleared before calling getfile, which only appends.
		list.clear();
		fileList.clear();
		getfile(root);
		String getUserIdtoVerify = userId + ".iso-fmr";
		int indexFP = list.indexOf(getUserIdtoVerify);

		// indexFP >= 0 already implies a non-empty list, so the size test never decides the
		// outcome on its own.
		if (list.size() > 0 && indexFP >= 0)
		{
			templateFile = fileList.get(indexFP);
			morphoDeviceVerify();
		}
		else
		{
			verifying = false;
			rootView.setKeepScreenOn(false);
            capture_bt.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Scans only the direct children of dir, skipping subdirectories rather than searching them. A
	 * null from listFiles, when dir is missing or unreadable, leaves the lists unchanged. The
	 * return value is the shared fileList field itself, not a new list.
	 */
	public ArrayList<File> getfile(File dir) {
		// list the template files directly in the folder
		File listFile[] = dir.listFiles();
		if (listFile != null && listFile.length > 0) {
			for (int i = 0; i < listFile.length; i++) {
				if (!listFile[i].isDirectory()) {
					if (listFile[i].getName().endsWith(".iso-fmr")) {
						fileList.add(listFile[i]);
						list.add(listFile[i].getName());
					}
				}
			}
		}
		return fileList;
	}

	/**
	 * Reads all of templateFile at once, sizing the buffer from available(). Any exception,
	 * including one caused by a null templateFile, is logged and yields null, which
	 * morphoDeviceVerify treats as an incorrect template.
	 */
	public byte[] readFile()
	{
		byte[] buffer = null;
		try {
			DataInputStream dis = new DataInputStream(new FileInputStream(templateFile));
			int size = dis.available();
			buffer = new byte[size];
			dis.readFully(buffer);
			dis.close();
		}
		catch (Exception e) {
			Log.e(TAG, "ReadFile : " + e.getMessage());
		}

		return buffer;
	}

	/**
	 * Set and cleared by serviceConn; it is null whenever the service is not connected.
	 */
	private PeripheralsPowerInterface mPeripheralsInterface;

	/**
	 * Targets an AIDL service by its action inside the com.android.settings package; naming the
	 * package makes the intent explicit, which bindService requires for service intents.
	 */
	private Intent getAidlIntent() {
		Intent aidlIntent = new Intent();
		aidlIntent.setAction("dramevik.intent.action.CONN_PERIPHERALS_SERVICE_AIDL");
		aidlIntent.setPackage("com.android.settings");
		return aidlIntent;
	}

	/**
	 * Returns false when the sensor switch is off or the USB role is 2, and true when the role is
	 * 1. For any other role, an unconnected service or a RemoteException, it falls back to the
	 * charger check and returns true unless the device is charging over USB. Example: switch on,
	 * role 0, charging over USB gives false.
	 */
	public boolean getFingerprintSensorState()
	{
		try
		{
			if(mPeripheralsInterface != null)
			{
				boolean ret = mPeripheralsInterface.getFingerPrintSwitch();
				if (!ret) {
					return false;
				}

				int usbRole = mPeripheralsInterface.getUSBRole();
				if (usbRole == 2) {
					return false;
				}

				if (usbRole == 1) {
					return true;
				}
			}
		} catch (RemoteException e)
		{
			e.printStackTrace();
		}

		return !isDevicePluggedToPc();
	}

	/**
	 * Reads the sticky battery broadcast by registering a null receiver, which returns the last
	 * ACTION_BATTERY_CHANGED intent without keeping a registration. The result is true only when
	 * the battery is charging or full and the plug type is USB; AC, wireless, unplugged or unknown
	 * (-1) all give false.
	 */
	private boolean isDevicePluggedToPc() {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = getApplicationContext().registerReceiver(null, ifilter);

		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		// The device is charging or is full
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

	private void showToastMessage(String msg, int length)
	{
		// toast display is disabled
	}


	/**
	 * The toolbar home arrow finishes the activity with whatever result was last set.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {

            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

	/**
	 * Releases the sensor whenever the activity leaves the foreground, cancelling a running live
	 * acquisition first, and clears deviceIsSet so the next capture opens the sensor again.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		// Paired with the bindService call in onResume, so each resume/pause cycle binds and
		// unbinds once.
		unbindService(serviceConn);

		morphoDevice = closeMorphoDevice(morphoDevice);
		deviceIsSet = false;

		// Records RESULT_OK with the fields captured so far, replacing the earlier default, so a
		// caller receiving this result may see right-thumb data only, or none.
		Intent returnIntent = new Intent();
        returnIntent.putExtra("result1", "CaptureActivity:onPause");
        returnIntent.putExtra("rmin_tmp" , rmin_tmp64);
        returnIntent.putExtra("rmin_wsq" , rmin_wsq64);
        returnIntent.putExtra("rmin_img" , rmin_img64);
        returnIntent.putExtra("lmin_tmp" , lmin_tmp64);
        returnIntent.putExtra("lmin_wsq" , lmin_wsq64);
        returnIntent.putExtra("lmin_img" , lmin_img64);
        returnIntent.putExtra("nric" , param_nric);
        returnIntent.putExtra("tag",	TAG);

        setResult(Activity.RESULT_OK, returnIntent);

	}

	/**
	 * Binds before calling super.onResume. When bindService returns false, a toast reports it and
	 * no power check runs, because serviceConn never connects.
	 */
	@Override
	protected void onResume() {

        Intent aidlIntent = getAidlIntent();
        if (!bindService(aidlIntent, serviceConn, Context.BIND_AUTO_CREATE))
        {
            Log.e(TAG, "System couldn't find the service");
            Toast.makeText(getApplicationContext(), "System couldn't find peripherals service",	Toast.LENGTH_SHORT).show();
        }

        super.onResume();
	}

}
