/*
 * Tests MainActivity's screen, clock time-zone buttons, close result and the round trip to
 * SecondActivity under Robolectric, with the device set up before each test. The two helpers
 * replay what Android does between activities. started takes the next for-result start recorded on
 * the caller, checks its target and request code, and builds the child from that intent.
 * returnResult then passes the finished child's code and data back to the caller's result handler,
 * which writes the line that the tests read from textView2.
 */
package com.jallato.mtu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextClock;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity main;

    @Before
    public void setUp() {
        Handheld.install();
        main = Robolectric.setupActivity(MainActivity.class);
    }

    /** Starts the activity that the activity under test started for a result, with that intent. */
    static <T extends Activity> ActivityController<T> started(Activity from, Class<T> type) {
        // Each call takes one recorded start off the list; if nothing was started for a result,
        // next is null and the next line throws.
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(type.getName(), next.intent.getComponent().getClassName());
        assertEquals(MainActivity.REQUEST_CODE, next.requestCode);
        return Robolectric.buildActivity(type, next.intent).setup();
    }

    /** Hands the finished child's result back to its caller, as Android does. */
    static void returnResult(Activity caller, Activity child) {
        // A result is handed back only after the child has called finish.
        assertTrue(child.isFinishing());
        // The child's own intent identifies the pending request, which tells Robolectric which
        // request code to report to the caller.
        shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    @Test
    public void mainScreenShowsClockResultLineAndButtons() {
        TextClock clock = main.findViewById(R.id.my_clock);
        assertTrue(clock.isShown());
        assertTrue(clock.getText().length() > 0);
        assertTrue(main.findViewById(R.id.textView2).isShown());
        // No result has been set yet, so the code stays at the default RESULT_CANCELED (0).
        assertEquals(Activity.RESULT_CANCELED, shadowOf(main).getResultCode());
    }

    @Test
    public void germanyAndIndiaSetTheClockZone() {
        TextClock clock = main.findViewById(R.id.my_clock);
        main.onClickGermany(null);
        assertEquals("Europe/Berlin", clock.getTimeZone());
        String berlinTime = clock.getText().toString();
        main.onClickIndia(null);
        assertEquals("Asia/Kolkata", clock.getTimeZone());
        // Berlin is UTC+1 or +2 and Kolkata is UTC+5:30, so the two times differ by 4:30 or 3:30
        // and the shown text must change.
        assertNotEquals(berlinTime, clock.getText().toString());
    }

    @Test
    public void closeReturnsTheResultLine() {
        ((TextView) main.findViewById(R.id.textView2)).setText("Returned - something");
        main.onClickClose(null);
        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        assertEquals("Returned - something", shadowOf(main).getResultIntent().getStringExtra("result1"));
    }

    @Test
    public void secondScreenRoundTrip() {
        main.onClickOpenSecond(null);
        SecondActivity second = started(main, SecondActivity.class).get();
        assertEquals("Welcome to Malaysia", ((TextView) second.findViewById(R.id.textView1)).getText().toString());
        second.onClickClose(null);
        returnResult(main, second);
        // resCode -1 is RESULT_OK, and result1 is the extra that SecondActivity's close button
        // set.
        assertEquals("Returned - reqCode: 47740 resCode: -1 result1: SecondActivity:onClickClose",
                ((TextView) main.findViewById(R.id.textView2)).getText().toString());
    }

    @Test
    public void backFromSecondScreenReportsCanceled() {
        main.onClickOpenSecond(null);
        SecondActivity second = started(main, SecondActivity.class).get();
        second.onBackPressed();
        returnResult(main, second);
        // Back sets RESULT_CANCELED (0) with no data, so the line has no result1 part.
        assertEquals("Returned - reqCode: 47740 resCode: 0", ((TextView) main.findViewById(R.id.textView2)).getText().toString());
    }
}
