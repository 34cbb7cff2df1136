/*
 * Tests the POS link by sending real UTF-8 UDP datagrams to ServerUDP on the loopback address. The
 * first test checks that each parsed command comes back as a "SEND" broadcast carrying ACTION and
 * its data, that a malformed line gives no broadcast, and that TEXT also stores the title in
 * preferences. The second test starts from MainActivity, follows it to the first display and
 * checks that a datagram changes that display's title.
 */
package com.example.desarrollo.proyecto_visor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.example.desarrollo.proyecto_visor.control.ControlActivityOption1;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The POS link: UDP datagrams on this machine, as stubs/pos sends them. */
public class ServerUDPTest extends AppTest {

    /**
     * Each command goes out as one datagram from a socket on a free local port, and
     * try-with-resources closes that socket.
     */
    private static void datagram(String command) throws IOException {
        byte[] data = command.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), ServerUDP.PORT));
        }
    }

    @Test
    public void datagramsReachReceiversAsSendBroadcasts() throws Exception {
        ServerUDP.startServer(context);
        List<Intent> received = new ArrayList<>();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("SEND"));
        // The malformed ADD is expected to produce no broadcast, so four datagrams give three
        // broadcasts, with CAFE first.
        datagram("ADD\nnot,an,item");
        datagram("ADD\n1,CAFE,Cafe solo,2,1.20,2.40,0,");
        datagram("ADDA\n2,QUESO,Extra queso,1,0.50,0.50,0,1\n3,BACON,Extra bacon,1,1.00,1.00,0,1");
        datagram("TEXT\nTEXTO_TITULO=Mesa 4");
        // The datagrams are received off the test thread, so the count is polled.
        waitFor(() -> received.size() == 3);

        assertEquals("ADD", received.get(0).getStringExtra("ACTION"));
        // ADD carries a single Item under LINE. ADDA carries an ArrayList of Items in datagram
        // order, with the parent id kept as a string.
        Item cafe = (Item) received.get(0).getSerializableExtra("LINE");
        assertEquals(1, cafe.getIDLine());
        assertEquals("Cafe solo", cafe.getDescription());
        assertEquals(2.40, cafe.getPartialTotal(), 0);
        assertFalse(cafe.hasParent());

        assertEquals("ADDA", received.get(1).getStringExtra("ACTION"));
        ArrayList<?> extras = (ArrayList<?>) received.get(1).getSerializableExtra("LINE");
        assertEquals(2, extras.size());
        assertEquals("BACON", ((Item) extras.get(1)).getName());
        assertEquals("1", ((Item) extras.get(1)).getParentID());

        assertEquals("TEXT", received.get(2).getStringExtra("ACTION"));
        assertEquals("Mesa 4", received.get(2).getStringExtra("TEXTO_TITULO"));
        // TEXT is also saved under the same key in the "MyPreferences" shared preferences.
        assertEquals("Mesa 4", context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("TEXTO_TITULO", null));
    }

    @Test
    public void startOpensOption1AndTheServerFeedsIt() throws Exception {
        // MainActivity starts the first display with a Utilities extra and finishes itself. The
        // display below is built from that same intent.
        Activity main = show(MainActivity.class, new Intent());
        Intent start = shadowOf(main).getNextStartedActivity();
        assertEquals(ControlActivityOption1.class.getName(), start.getComponent().getClassName());
        assertTrue(start.getSerializableExtra("util") instanceof Utilities);
        assertTrue(main.isFinishing());

        Activity display = show(ControlActivityOption1.class, start);
        datagram("TEXT\nTEXTO_TITULO=Mesa 4");
        // The title is polled because the datagram is handled asynchronously.
        waitFor(() -> text(display, R.id.tvTitle).equals("Mesa 4"));
    }
}
