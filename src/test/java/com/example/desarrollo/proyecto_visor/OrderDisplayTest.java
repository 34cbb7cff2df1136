/*
 * Tests how the order list, the total and the product panel on the two order displays react to
 * ADD, ADDALL, ADDA, CANCEL, MODIFY and NOCASH commands. A line's fields appear to run as id,
 * name, description, units, unit price, line total, discount and parent id. Rows are built
 * straight from the list adapter, and some are rebound into a recycled view to check that the
 * discount text is not added twice. The last test walks the two confirmation dialogs behind a long
 * press on exit.
 */
package com.example.desarrollo.proyecto_visor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.example.desarrollo.proyecto_visor.control.ControlActivityOption1;
import com.example.desarrollo.proyecto_visor.control.ControlActivityOption4;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

public class OrderDisplayTest extends AppTest {

    @Test
    public void rowsShowWholeUnitsWithoutDecimalsAndTheDiscountOnce() {
        Activity display = display(ControlActivityOption1.class);
        // The total is 12.00 + 2.70 = 14.70. Cheese has 0.25 units and a 10 discount, which is
        // expected to read as "10.0%".
        send("ADDALL\n1,CAFE,Cafe solo,10,1.20,12.00,0,\n2,QUESO,Queso al corte,0.25,12.00,2.70,10,");
        ListView list = order(display);
        View cafe = list.getAdapter().getView(0, null, list);
        // Whole units lose their decimals, so 10 shows as "10", while 0.25 keeps them.
        assertEquals("10", text(cafe, R.id.tvUds));
        assertEquals("CAFE", text(cafe, R.id.tvProduct));
        assertEquals("12.00€", text(cafe, R.id.tvPrice));
        View queso = null;
        // The same row is bound three times, each time into the view returned by the last pass, as
        // a scrolling list reuses rows. The description must still carry the discount suffix only
        // once.
        for (int drawn = 0; drawn < 3; drawn++) {
            queso = list.getAdapter().getView(1, queso, list);
        }
        assertEquals("0.25", text(queso, R.id.tvUds));
        assertEquals("Queso al corte - 10.0%", text(queso, R.id.tvDescription));
        assertEquals("14.70€", text(display, R.id.tvAmount));
    }

    @Test
    public void addOnOption4FillsTheListTheProductPanelAndTheTotal() {
        Activity display = display(ControlActivityOption4.class);
        // On this display the panel shows the latest product with its quantity and unit price,
        // beside the list.
        send("ADD\n1,CAFE,Cafe solo,2,1.20,2.40,0,");
        assertEquals(1, order(display).getCount());
        View panel = display.findViewById(R.id.constInfo);
        assertEquals("CAFE", text(panel, R.id.tvProduct));
        assertEquals("2", text(panel, R.id.tvCantidad));
        assertEquals("1.20€", text(panel, R.id.tvPrice));
        assertEquals("2.40€", text(display, R.id.tvAmount));
    }

    @Test
    public void extrasOfAParentReplaceItsOldOnesAndLeaveWithIt() {
        Activity display = display(ControlActivityOption1.class);
        send("ADD\n1,HAMBURGUESA,Con patatas,1,5.00,5.00,0,");
        send("ADDA\n2,QUESO,Extra queso,1,0.50,0.50,0,1\n3,BACON,Extra bacon,1,1.00,1.00,0,1");
        assertEquals(3, order(display).getCount());
        assertEquals("6.50€", text(display, R.id.tvAmount));
        // A new ADDA for the same parent replaces its earlier extras, leaving the burger and the
        // egg: 2 rows and 5.00 + 0.80 = 5.80.
        send("ADDA\n4,HUEVO,Extra huevo,1,0.80,0.80,0,1");
        assertEquals(2, order(display).getCount());
        assertEquals("5.80€", text(display, R.id.tvAmount));
        send("CANCEL\n0");
        assertEquals(0, order(display).getCount());
        assertEquals("0€", text(display, R.id.tvAmount));
    }

    @Test
    public void anExtraWhoseParentIsNotInTheOrderIsLeftOutOnBothDisplays() {
        for (Class<? extends Activity> screen : Arrays.asList(ControlActivityOption1.class, ControlActivityOption4.class)) {
            Activity display = display(screen);
            send("ADD\n1,CAFE,Cafe solo,2,1.20,2.40,0,");
            // Both the ADD and the ADDA name parent 9, which is not in the order. Neither may add
            // a row or change the 2.40 total.
            send("ADD\n5,LECHE,Extra leche,1,0.20,0.20,0,9");
            send("ADDA\n6,QUESO,Extra queso,1,0.50,0.50,0,9");
            assertEquals(1, order(display).getCount());
            assertEquals("2.40€", text(display, R.id.tvAmount));
            pause(display);
        }
    }

    @Test
    public void option4KeepsShowingTheOrderAfterAConfigurationChange() {
        ControlActivityOption4 display = display(ControlActivityOption4.class);
        send("ADD\n1,CAFE,Cafe solo,2,1.20,2.40,0,");
        // The call passes the current configuration to the handler directly, as happens when the
        // activity handles a change itself. The list and total must survive it, and later commands
        // must still update the screen.
        display.onConfigurationChanged(display.getResources().getConfiguration());
        assertEquals(1, order(display).getCount());
        assertEquals("2.40€", text(display, R.id.tvAmount));
        send("ADD\n2,AGUA,Agua mineral,1,1.00,1.00,0,");
        assertEquals(2, order(display).getCount());
        assertEquals("AGUA", text(display.findViewById(R.id.constInfo), R.id.tvProduct));
        // The total is 2.40 + 1.00 = 3.40, and the panel now shows the newest line.
        assertEquals("3.40€", text(display, R.id.tvAmount));
    }

    @Test
    public void oneCancelRemovesOneLineOnBothDisplays() {
        for (Class<? extends Activity> screen : Arrays.asList(ControlActivityOption1.class, ControlActivityOption4.class)) {
            Activity display = display(screen);
            send("ADDALL\n1,CAFE,Cafe solo,2,1.20,2.40,0,\n2,AGUA,Agua mineral,1,1.00,1.00,0,");
            send("CANCEL\n0");
            assertEquals(1, order(display).getCount());
            assertEquals("1.00€", text(display, R.id.tvAmount));
            pause(display);
        }
    }

    @Test
    public void modifiedDiscountShowsOnce() {
        Activity display = display(ControlActivityOption1.class);
        send("ADD\n1,CAFE,Cafe solo,2,1.20,2.40,0,");
        // The second MODIFY replaces the first discount rather than adding to it. The row shows
        // only "20.0%", without the minus sign, and the total becomes 1.92.
        send("MODIFY\n0,2,1.20,2.16,-10,1");
        send("MODIFY\n0,2,1.20,1.92,-20,1");
        ListView list = order(display);
        View row = list.getAdapter().getView(0, list.getAdapter().getView(0, null, list), list);
        assertEquals("Cafe solo - 20.0%", text(row, R.id.tvDescription));
        assertEquals("1.92€", text(display, R.id.tvAmount));
    }

    @Test
    public void noCashShowsTheMessageOnBothDisplays() {
        for (Class<? extends Activity> screen : Arrays.asList(ControlActivityOption1.class, ControlActivityOption4.class)) {
            Activity display = display(screen);
            // Clearing earlier toasts makes the check below look only at the message from this
            // pass.
            ShadowToast.reset();
            send("NOCASH");
            assertEquals("El dispositivo no dispone de cajón", ShadowToast.getTextOfLatestToast());
            pause(display);
        }
    }

    @Test
    public void longPressOnExitAsksTwiceThenEndsTheApp() {
        Activity display = display(ControlActivityOption1.class);
        display.findViewById(R.id.buttonSalir).performLongClick();
        // The first dialog's confirm is its negative button. The test asserts the label, so it
        // fails if the buttons are swapped.
        press(DialogInterface.BUTTON_NEGATIVE, "Confirmar");
        press(DialogInterface.BUTTON_POSITIVE, "SI");
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /**
     * Idles the main looper so the posted dialog is shown, then checks that the button has the
     * expected label before clicking it. It idles again so anything the click posts, such as the
     * next dialog, runs before the caller goes on.
     */
    private static void press(int which, String label) {
        shadowOf(getMainLooper()).idle();
        Button button = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which);
        assertEquals(label, button.getText().toString());
        button.performClick();
        shadowOf(getMainLooper()).idle();
    }
}
