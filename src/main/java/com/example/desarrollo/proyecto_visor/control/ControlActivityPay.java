/*
 * Shows the formatted total and change, then ends itself with RESULT_OK after TIME_PAY
 * milliseconds through the endPay runnable. An incoming line cuts the wait short: the timer is
 * cancelled and the line is handed back with code 2 under "ADD". All other commands are received
 * but ignored.
 */
package com.example.desarrollo.proyecto_visor.control;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.example.desarrollo.proyecto_visor.Item;
import com.example.desarrollo.proyecto_visor.R;
import com.example.desarrollo.proyecto_visor.ReceptorServer;
import com.example.desarrollo.proyecto_visor.Utilities;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Pantalla de cobro: muestra el total y el cambio durante TIME_PAY ms y termina con RESULT_OK.
 * Si llega una línea (ADD, ADDA o ADDALL) termina con 2 y la devuelve como "ADD": empieza el siguiente pedido.
 */
public class ControlActivityPay extends AppCompatActivity {

    private ReceptorServer receptorServer;
    private final Handler handler = new Handler();
    /**
     * Posted once from onCreate; it sets the result only if nothing else has ended the screen
     * first.
     */
    private final Runnable endPay = new Runnable() {
        @Override
        public void run() {
            setResult(RESULT_OK);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        // TOTAL, CHANGE and TIME_PAY arrive as strings, and the amounts are printed with two
        // decimals: for example, a TOTAL of "12.5" shows "TOTAL: 12.50€".
        Intent intent = getIntent();
        ((TextView) findViewById(R.id.tvTotal)).setText("TOTAL: " + Utilities.formatCorrectDecimals(Double.parseDouble(intent.getStringExtra("TOTAL"))) + "€");
        ((TextView) findViewById(R.id.tvChange)).setText("CAMBIO: " + Utilities.formatCorrectDecimals(Double.parseDouble(intent.getStringExtra("CHANGE"))) + "€");
        // The countdown starts in onCreate and is not stopped in onPause, so time spent hidden
        // behind another screen still counts toward it.
        handler.postDelayed(endPay, Long.parseLong(intent.getStringExtra("TIME_PAY")));
        initializeServer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("SEND");
        filter.setPriority(999);
        // The receiver exists only between onResume and onPause, so this screen gets commands only
        // while it is in front.
        registerReceiver(receptorServer, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receptorServer);
    }

    @Override
    protected void onDestroy() {
        // Dropping the pending runnable keeps it from calling setResult and finish on a destroyed
        // activity.
        handler.removeCallbacks(endPay);
        super.onDestroy();
    }

    private void addLine(Serializable line) {
        // The timer is cancelled first so it cannot replace code 2 with RESULT_OK before the
        // activity is gone.
        handler.removeCallbacks(endPay);
        setResult(2, new Intent().putExtra("ADD", line));
        finish();
    }

    private void initializeServer() {
        receptorServer = new ReceptorServer() {
            @Override
            protected void add(Item pItem) {
                addLine(pItem);
            }

            @Override
            protected void add(ArrayList<Item> pItems) {
                addLine(pItems);
            }

            @Override
            protected void addAll(ArrayList<Item> pItems) {
                addLine(pItems);
            }

            // Every other command, exit and deliverMoney included, does nothing while the change
            // is shown.
            @Override protected void modify(String pIdLine) { }
            @Override protected void cancel(String pIdLine) { }
            @Override protected void colorText() { }
            @Override protected void textSize() { }
            @Override protected void colorBackground() { }
            @Override protected void imageURL(String pURL) { }
            @Override protected void deliverMoney(String pDelivered, String pDue) { }
            @Override protected void setAnimation(String pOption) { }
            @Override protected void changeTime(String pTimeImageSlide, String pTimePay) { }
            @Override protected void changeActivity(String pOption) { }
            @Override protected void changeText() { }
            @Override protected void pay(String pPaidMoney) { }
            @Override protected void del() { }
            @Override protected void exit() { }
            @Override protected void noCash() { }
        };
    }
}
