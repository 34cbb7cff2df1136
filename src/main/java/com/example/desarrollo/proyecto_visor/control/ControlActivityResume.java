/*
 * Displays the amount due and then waits, with no timer, until a command decides the outcome. Each
 * callback with a body sets a result code, with its data, and finishes, so the parent learns the
 * decision from the result. Callbacks with empty bodies leave the screen open.
 */
package com.example.desarrollo.proyecto_visor.control;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.example.desarrollo.proyecto_visor.Item;
import com.example.desarrollo.proyecto_visor.R;
import com.example.desarrollo.proyecto_visor.ReceptorServer;
import com.example.desarrollo.proyecto_visor.Utilities;

import java.util.ArrayList;

/**
 * Resumen del cobro: muestra el importe a pagar (TOTAL) hasta que el TPV decide.
 * CASH termina con RESULT_OK ("change" y "total"), DEL con 2 (cobro cancelado),
 * ADD, ADDA o ADDALL con 3 ("ADD") y CANCEL con 4 ("CANCEL", la línea).
 */
public class ControlActivityResume extends AppCompatActivity {

    private ReceptorServer receptorServer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // TOTAL arrives as a string and is printed with two decimals: for example, "7" shows
        // "TOTAL A PAGAR: 7.00€".
        setContentView(R.layout.activity_resume);
        ((TextView) findViewById(R.id.tvTotal)).setText("TOTAL A PAGAR: " + Utilities.formatCorrectDecimals(Double.parseDouble(getIntent().getStringExtra("TOTAL"))) + "€");
        initializeServer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("SEND");
        filter.setPriority(999);
        // Only the resumed screen receives commands; once a child pauses it, this screen stops
        // reacting.
        registerReceiver(receptorServer, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receptorServer);
    }

    /**
     * Every outcome goes through this method, so the result is always set before finish is called.
     */
    private void close(int resultCode, Intent data) {
        setResult(resultCode, data);
        finish();
    }

    private void initializeServer() {
        receptorServer = new ReceptorServer() {
            // All three line callbacks share code 3 and the "ADD" key; the data carries either a
            // single Item or a list of them.
            @Override
            protected void add(Item pItem) {
                close(3, new Intent().putExtra("ADD", pItem));
            }

            @Override
            protected void add(ArrayList<Item> pItems) {
                close(3, new Intent().putExtra("ADD", pItems));
            }

            @Override
            protected void addAll(ArrayList<Item> pItems) {
                close(3, new Intent().putExtra("ADD", pItems));
            }

            @Override
            protected void cancel(String pIdLine) {
                // The line identifier is passed back exactly as received, without being parsed.
                close(4, new Intent().putExtra("CANCEL", pIdLine));
            }

            @Override
            protected void deliverMoney(String pDelivered, String pDue) {
                // When the command carries no due amount, the TOTAL this screen was opened with is
                // returned as "total".
                close(RESULT_OK, new Intent().putExtra("change", pDelivered)
                        .putExtra("total", pDue != null ? pDue : getIntent().getStringExtra("TOTAL")));
            }

            @Override
            protected void del() {
                // No intent is sent back, so the parent receives code 2 with null data.
                close(2, null);
            }

            // These commands are ignored while the amount due is shown, exit and changeActivity
            // included.
            @Override protected void modify(String pIdLine) { }
            @Override protected void colorText() { }
            @Override protected void textSize() { }
            @Override protected void colorBackground() { }
            @Override protected void imageURL(String pURL) { }
            @Override protected void setAnimation(String pOption) { }
            @Override protected void changeTime(String pTimeImageSlide, String pTimePay) { }
            @Override protected void changeActivity(String pOption) { }
            @Override protected void changeText() { }
            @Override protected void pay(String pPaidMoney) { }
            @Override protected void exit() { }
            @Override protected void noCash() { }
        };
    }
}
