/*
 * Shows the "message1" extra and answers its caller with a "result1" extra. RESULT_CANCELED is set
 * in onCreate, and the close button replaces it with RESULT_OK before finishing.
 */
package com.jallato.mtu;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class SecondActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second);

        TextView txt1 = findViewById(R.id.textView1);
        txt1.setText(getIntent().getStringExtra("message1"));

        //default return
        Intent returnIntent = new Intent();
        String result1 = "SecondActivity:CANCELED";
        returnIntent.putExtra("result1", result1);
        // Set before any user action, so leaving without the close button still returns a result.
        setResult(RESULT_CANCELED, returnIntent);
    }

    public void onClickClose(View view) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result1", "SecondActivity:onClickClose");
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
