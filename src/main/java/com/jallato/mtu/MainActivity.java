/*
 * Test screen whose click handlers either change the time zone of a shared TextClock or start
 * another activity with sample extras, all under one REQUEST_CODE. Results from those activities
 * come back through onActivityResult and are written into textView2. onClickClose returns the text
 * of textView2 to this activity's own caller as result1. onCreate sets a CANCELED result first, so
 * leaving by any route other than onClickClose still reports CANCELED with a result1 extra.
 */
package com.jallato.mtu;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextClock;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
    public static final String EXTRA_MESSAGE1 = "from MainActivity";
    public static final String EXTRA_MESSAGE2 = "from MainActivity";
    /**
     * Every launch below uses this code, so onActivityResult cannot tell which activity answered;
     * only the result code and the result1 extra differ.
     */
    public static final int REQUEST_CODE = 47740;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //default return
        Intent returnIntent = new Intent();
        String result1 = "MainActivity:CANCELED";
        returnIntent.putExtra("result1", result1);
        setResult(RESULT_CANCELED, returnIntent);
    }

    /**
     * setTimeZone takes an IANA zone ID and switches the time shown by the same TextClock that
     * onClickIndia changes.
     */
    public void onClickGermany(View view) {
        TextClock clockView = findViewById(R.id.my_clock);
        clockView.setTimeZone("Europe/Berlin");
    }

    public void onClickIndia(View view) {
        TextClock clockView = findViewById(R.id.my_clock);
        clockView.setTimeZone("Asia/Kolkata");
    }

    public void onClickOpenSecond(View view) {
        Intent intent = new Intent(this, SecondActivity.class);
        String message1 = "Welcome to Malaysia";
        intent.putExtra("message1", message1);
        startActivityForResult(intent, REQUEST_CODE);
    }

    public void onClickCapture(View view) {
        Intent intent = new Intent(this, CaptureActivity.class);
        String nric = "123456789012X";
        intent.putExtra("nric", nric);
        startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REQUEST_CODE) {
            TextView txt2 = findViewById(R.id.textView2);
            String result1, text;

            // The result code gets two separate checks, so a code that is neither OK nor CANCELED
            // leaves textView2 unchanged. On OK, result1 is read from the returned intent's
            // extras.
            if (resultCode == RESULT_OK) {
                result1 = intent.getStringExtra("result1");
                text = "Returned - reqCode: " + requestCode + " resCode: " + resultCode + " result1: " + result1;
                txt2.setText(text);
            }
            if (resultCode == RESULT_CANCELED) {
                text = "Returned - reqCode: " + requestCode + " resCode: " + resultCode;
                txt2.setText(text);
            }
        }
    }

    public void onClickClose(View view) {
        TextView txt2 = findViewById(R.id.textView2);
        // Returns whatever textView2 currently shows as result1 with RESULT_OK, then finishes.
        // After a cancelled child, for example, that is "Returned - reqCode: 47740 resCode: 0".
        String result1 = (String) txt2.getText();

        Intent returnIntent = new Intent();
        returnIntent.putExtra("result1", result1);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Sends VerifyActivity four string extras: nric, rmin64, lmin64 and mode, the last set to
     * CAPTURE.
     */
    public void onClickVerify(View view) {
        Intent intent = new Intent(this, VerifyActivity.class);
        String nric = "testmtu";
        String rmin64 = "";
        String lmin64 = "";
        String mode = "CAPTURE";
        intent.putExtra("nric", nric);
        intent.putExtra("rmin64", rmin64);
        intent.putExtra("lmin64", lmin64);
        intent.putExtra("mode", mode);
        startActivityForResult(intent, REQUEST_CODE);
    }

    public void onClickCetakGeledah(View view) {
        Intent intent = new Intent(this, BorangGeledah.class);
        startActivityForResult(intent, REQUEST_CODE);
    }
}
