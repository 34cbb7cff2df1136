/*
 * Shows the full-screen copies of the saved images in a timed slideshow and listens for POS
 * commands only while in the foreground. Whether an ACTIVITY extra is present decides its role.
 * With the extra, each handled command becomes a result code for the parent and the screen
 * finishes. Without it, the screen acts as a standalone display that either switches to another
 * display or kills the process. The slide runnable and the receiver are both started in onResume
 * and stopped in onPause, so a later resume does not start a second copy of either.
 */
package com.example.desarrollo.proyecto_visor.control;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.example.desarrollo.proyecto_visor.Item;
import com.example.desarrollo.proyecto_visor.MainActivity;
import com.example.desarrollo.proyecto_visor.R;
import com.example.desarrollo.proyecto_visor.ReceptorServer;
import com.example.desarrollo.proyecto_visor.Utilities;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Pantalla de espera: las imágenes guardadas a pantalla completa, una tras otra.
 * Abierta por una pantalla de pedido (extra ACTIVITY) le devuelve: ADD, ADDA o ADDALL con 2 ("ADD"),
 * EXIT con 3, ACTIVITY con 4 ("ACTIVITY") y CASH con 5 ("change" y "total").
 * Abierta como modo de visualización 1 nadie espera su resultado: ACTIVITY abre el modo pedido y EXIT cierra la aplicación.
 */
public class ControlActivityOption2 extends AppCompatActivity {

    /**
     * Indexed by the display code received in changeActivity: code 0 opens ControlActivityOption1,
     * code 4 opens ControlActivityOption5, and this screen is code 1.
     */
    private static final Class<?>[] DISPLAYS = {ControlActivityOption1.class, ControlActivityOption2.class,
            ControlActivityOption3.class, ControlActivityOption4.class, ControlActivityOption5.class};

    private ReceptorServer receptorServer;
    private Utilities utilities;
    private ImageView ivImage;
    private int position = 0;
    private final Handler handler = new Handler();
    /**
     * Shows the next image and then reposts itself. The modulo keeps position inside the gallery
     * after onResume has rebuilt it smaller: for example, position 5 with 3 images shows index 2.
     * With an empty gallery it shows nothing but keeps ticking, so images added later appear on a
     * later tick.
     */
    private final Runnable slide = new Runnable() {
        @Override
        public void run() {
            ArrayList<Drawable> gallery = Utilities.galleryDrawablePantallaCompleta;
            if (!gallery.isEmpty()) {
                position = position % gallery.size();
                ivImage.setImageDrawable(gallery.get(position));
                position++;
            }
            // The delay is read from the preferences on every tick, so a TIME_IMAGE_SLIDE stored
            // by a later command takes effect from the next image; 3000 ms is used when none is
            // stored.
            handler.postDelayed(this, Integer.parseInt(getSharedPreferences("MyPreferences", MODE_PRIVATE).getString("TIME_IMAGE_SLIDE", "3000")));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opcion_2);
        ivImage = (ImageView) findViewById(R.id.ivImage);
        // This same Utilities is passed on when changeActivity opens another display.
        utilities = (Utilities) getIntent().getSerializableExtra("util");
        initializeServer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The full-screen gallery is emptied and rebuilt from the base copy, so images are not
        // added a second time each time the screen comes back.
        Utilities.galleryDrawablePantallaCompleta.clear();
        for (Drawable drawable : utilities.getGalleryDrawableBase()) {
            Utilities.loadImage(getResources(), ((BitmapDrawable) drawable).getBitmap(), true);
        }
        // post runs the first slide at once; every later slide comes from the runnable's own
        // postDelayed.
        handler.post(slide);
        IntentFilter filter = new IntentFilter("SEND");
        filter.setPriority(999);
        registerReceiver(receptorServer, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the pending slide stops the chain. Without this, each resume would start
        // another chain and the images would change faster and faster.
        handler.removeCallbacks(slide);
        unregisterReceiver(receptorServer);
    }

    private boolean openedByDisplay() {
        return getIntent().hasExtra(MainActivity.ACTIVITY);
    }

    /**
     * In standalone mode this does nothing, so the add and deliverMoney callbacks have no effect
     * there.
     */
    private void close(int resultCode, Intent data) {
        if (openedByDisplay()) {
            setResult(resultCode, data);
            finish();
        }
    }

    private void addLine(Serializable line) {
        close(2, new Intent().putExtra("ADD", line));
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

            @Override
            protected void exit() {
                if (openedByDisplay()) {
                    close(3, null);
                } else {
                    // No parent is waiting for a result here, so exit ends the whole process.
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }

            @Override
            protected void changeActivity(String pOption) {
                // A parent receives the code unchecked. Only the standalone path checks that the
                // code lies inside DISPLAYS; other values are ignored.
                int code = Integer.parseInt(pOption);
                if (openedByDisplay()) {
                    close(4, new Intent().putExtra(MainActivity.ACTIVITY, code));
                } else if (code >= 0 && code < DISPLAYS.length) {
                    Intent intent = new Intent(ControlActivityOption2.this, DISPLAYS[code]);
                    intent.putExtra("util", utilities);
                    startActivity(intent);
                    // Finishing makes the new display replace this one instead of stacking on top
                    // of it.
                    finish();
                }
            }

            @Override
            protected void deliverMoney(String pDelivered, String pDue) {
                close(5, new Intent().putExtra("change", pDelivered).putExtra("total", pDue));
            }

            // The remaining commands have no effect on the slideshow.
            @Override protected void modify(String pIdLine) { }
            @Override protected void cancel(String pIdLine) { }
            @Override protected void colorText() { }
            @Override protected void textSize() { }
            @Override protected void colorBackground() { }
            @Override protected void imageURL(String pURL) { }
            @Override protected void setAnimation(String pOption) { }
            @Override protected void changeTime(String pTimeImageSlide, String pTimePay) { }
            @Override protected void changeText() { }
            @Override protected void pay(String pPaidMoney) { }
            @Override protected void del() { }
            @Override protected void noCash() { }
        };
    }
}
