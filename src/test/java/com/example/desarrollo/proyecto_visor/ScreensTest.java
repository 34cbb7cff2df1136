/*
 * Tests the screens the displays start for payment, the summary and images, and the switch between
 * display modes. child() checks that a screen was started with a given request code, and
 * finishChild() hands its result back to the display. The tests then check what the display does
 * next, such as opening the images screen after payment or carrying cash sent during the summary
 * on to the payment screen.
 */
package com.example.desarrollo.proyecto_visor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.example.desarrollo.proyecto_visor.control.ControlActivityOption1;
import com.example.desarrollo.proyecto_visor.control.ControlActivityOption2;
import com.example.desarrollo.proyecto_visor.control.ControlActivityOption4;
import com.example.desarrollo.proyecto_visor.control.ControlActivityPay;
import com.example.desarrollo.proyecto_visor.control.ControlActivityResume;

import java.time.Duration;

import org.junit.Test;

/** The screens the displays open, each handed back to its caller as Android does. */
public class ScreensTest extends AppTest {

    @Test
    public void cashShowsTotalAndChangeThenTheImagesScreen() {
        ControlActivityOption1 display = display(ControlActivityOption1.class);
        send("ADD\n1,CAFE,Cafe solo,2,1.20,2.40,0,");
        // CASH clears the order and opens the payment screen with request code 1. Here the screen
        // shows the TOTAL value of 7.40 and a change of 2.60, not the 2.40 order.
        send("CASH\nCASH=2.60\nTOTAL=7.40");
        assertEquals(0, order(display).getCount());
        Activity pay = child(display, ControlActivityPay.class, 1);
        assertEquals("TOTAL: 7.40€", text(pay, R.id.tvTotal));
        assertEquals("CAMBIO: 2.60€", text(pay, R.id.tvChange));
        // The payment screen stays open until TIME_PAY milliseconds of looper time have passed.
        // Only then does it set RESULT_OK.
        assertFalse(pay.isFinishing());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ControlActivityOption1.TIME_PAY));
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        finishChild(display, pay);
        // Once the payment result reaches the display, it opens the images screen with request
        // code 2.
        child(display, ControlActivityOption2.class, 2);
    }

    @Test
    public void payingOpensTheSummaryWhoseCashGoesOnToPayment() {
        Activity display = display(ControlActivityOption4.class);
        send("ADD\n1,CAFE,Cafe solo,2,1.20,2.40,0,");
        send("PAYING\nTOTAL=2.40");
        // PAYING opens the summary screen with request code 3.
        Activity resume = child(display, ControlActivityResume.class, 3);
        assertEquals("TOTAL A PAGAR: 2.40€", text(resume, R.id.tvTotal));
        // This CASH arrives while the summary is in front. Its values must still reach the payment
        // screen that opens once the summary ends.
        send("CASH\nCASH=7.60\nTOTAL=2.40");
        finishChild(display, resume);
        Activity pay = child(display, ControlActivityPay.class, 1);
        assertEquals("CAMBIO: 7.60€", text(pay, R.id.tvChange));
        assertEquals("TOTAL: 2.40€", text(pay, R.id.tvTotal));
    }

    @Test
    public void addOnTheImagesScreenBringsTheLineBack() {
        Activity display = display(ControlActivityOption1.class);
        send("DEL");
        Activity images = child(display, ControlActivityOption2.class, 2);
        // This ADD is sent while the images screen covers the display. After that screen ends, the
        // display must show the line and its 2.40 total.
        send("ADD\n1,CAFE,Cafe solo,2,1.20,2.40,0,");
        finishChild(display, images);
        assertEquals(1, order(display).getCount());
        assertEquals("2.40€", text(display, R.id.tvAmount));
    }

    @Test
    public void activitySwitchesDisplayModeAlsoFromTheImagesMode() {
        Activity display = display(ControlActivityOption1.class);
        // OPTION=1 leads to the images mode, and the display finishes itself instead of staying
        // below it.
        send("ACTIVITY\nOPTION=1");
        Intent images = shadowOf(display).getNextStartedActivity();
        assertEquals(ControlActivityOption2.class.getName(), images.getComponent().getClassName());
        assertTrue(display.isFinishing());
        pause(display);

        Activity imagesMode = show(ControlActivityOption2.class, images);
        // From the images mode, OPTION=3 starts the fourth option and passes the Utilities object
        // on as "util".
        send("ACTIVITY\nOPTION=3");
        Intent option4 = shadowOf(imagesMode).getNextStartedActivity();
        assertEquals(ControlActivityOption4.class.getName(), option4.getComponent().getClassName());
        assertTrue(option4.getSerializableExtra("util") instanceof Utilities);
        assertTrue(imagesMode.isFinishing());
    }
}
