/*
 * Runs a customer-facing order display: a list of order lines with a running total, next to a
 * timed image slideshow, all updated by broadcasts that a ReceptorServer subclass turns into add,
 * modify, cancel, pay and styling callbacks. onCreate builds the receiver, and onResume registers
 * it for the "SEND" action, loads or downloads the slideshow images and restarts the Timer;
 * onPause cancels the timer and unregisters the receiver. The views only exist once
 * requestPermission_ManageOverlay reaches setUI. currentOrder, its adapter and amountPay are
 * shared state: each mutation adds or subtracts an item's partial total and then calls
 * refreshTotalAmount. Payment, summary and image screens are started for result, and
 * onActivityResult sends their codes back into the order list or on to further screens.
 */
package com.example.desarrollo.proyecto_visor.control;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.example.desarrollo.proyecto_visor.DownloadImagesTask;
import com.example.desarrollo.proyecto_visor.Item;
import com.example.desarrollo.proyecto_visor.ItemCustomAdapter;
import com.example.desarrollo.proyecto_visor.MainActivity;
import com.example.desarrollo.proyecto_visor.R;
import com.example.desarrollo.proyecto_visor.ReceptorServer;
import com.example.desarrollo.proyecto_visor.ServerUDP;
import com.example.desarrollo.proyecto_visor.Utilities;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ControlActivityOption1 extends AppCompatActivity {

    /**
     * Created in setUI, so it is null until the layout is set; cleanViewData, refreshTotalAmount
     * and setTextColor use it without a null check.
     */
    private TextView tvMONEY;
    private TextView tvMainPay;
    /**
     * Null whenever no slideshow runs. startSlider always replaces it without cancelling, so
     * callers cancel the old timer first or two tasks would advance the images.
     */
    private Timer  timer = null;
    private ListView lvListOrder;
    private ItemCustomAdapter adapter;
    /**
     * The adapter wraps this very list, so changes appear after notifyDataSetChanged. Extras are
     * stored as separate rows, so list positions used by delRow and modifyRow count extra rows
     * too.
     */
    private ArrayList<Item> currentOrder;
    /**
     * Static, so the value outlives this instance and is shared with any other instance; set from
     * the "TIME_PAY" preference, default 5000, or from changeTime.
     */
    public static int TIME_PAY;
    /**
     * Period of the slideshow timer in milliseconds; it is fixed when startSlider schedules, so
     * changes only apply at the next startSlider.
     */
    public static int TIME_SLIDE;
    /**
     * 0 selects fade and 1 selects slide in setAnimationSlider; any other value leaves the
     * switcher's animations as they were.
     */
    public static int anim;
    /**
     * Kept as a raw double and rounded only for display in refreshTotalAmount.
     */
    public double amountPay;
    /**
     * Index of the next image to show; startSlider resets it to 0.
     */
    private int position;
    private ImageSwitcher sw;
    public ArrayList<Drawable> galleryDrawable;
    private ReceptorServer receptorServer;
    /**
     * False until a slider tick has resized the images to the panel; onCreate and onResume reset
     * it to force one more resize.
     */
    private boolean redimension;
    /**
     * Read from the "MOSTRAR_PAGO" preference: "0" means false, any other stored value or a
     * missing key means true.
     */
    private boolean mostrarPago = true;
    private Utilities utilities;
    /**
     * Stops images from being loaded or downloads from being started more than once per instance;
     * onDestroy sets it back to false.
     */
    private boolean loaded = false;

    private final String TAG="CONTROLACTIVITYOPTION1";
    private static final int REQUEST_OVERLAY_PERMISSION = 2010;


    /**
     * Any exception from either disableBar call is caught and dropped, so a failure on the top bar
     * still lets the bottom bar be tried.
     */
    public void addOverlay(){
    try {
        Utilities.disableBar(this, "top");
        Utilities.disableBar(this, "bottom");
    }
    catch (Exception e){

    }
    }
    @Override
    protected void onDestroy() {
        // Cancelling stops the TimerTask from posting more runnables to a destroyed activity.
        if(timer != null){
            timer.cancel();
            timer = null;
        }
        Log.d(TAG,"Destruida");

        super.onDestroy();
        loaded = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * On API 23 and above without overlay permission, opens the system settings screen for this
     * package and leaves the UI unbuilt until the result comes back; otherwise builds the UI right
     * away. onResume calls this every time, so the layout is rebuilt on each resume, while
     * currentOrder is kept.
     */
    public void requestPermission_ManageOverlay() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this))
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())), REQUEST_OVERLAY_PERMISSION);
            else setUI();
        } else
            setUI();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The storage request in isStoragePermissionGranted uses request code 1, so its answer
        // never matches this check.
        if (requestCode == REQUEST_OVERLAY_PERMISSION && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No content view is set here; the layout appears later when onResume reaches setUI.
        super.onCreate(savedInstanceState);
        redimension = false;
        currentOrder = new ArrayList<Item>();
        amountPay = 0;
        // The shared Utilities object arrives as the serializable extra "util" and is passed on to
        // every screen this activity starts.
        utilities = (Utilities) getIntent().getSerializableExtra("util");
        // Only builds the receiver; registering it waits for onResume so broadcasts are handled
        // only while the activity is in the foreground.
        initializeServer();

    }


    /**
     * Returns true at once when granted or below API 23. Otherwise it starts an asynchronous
     * request with code 1 and returns false before the user has answered.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.d("CONTROLACTIVITYOPTION", "isStoragePermissionGranted: Tiene permiso pero es mentira");
                return true;
            } else {

                Log.d("CONTROLACTIVITYOPTION", "isStoragePermissionGranted: SUPUESTAMENTE LANZA PARA PEDIRLOS");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A missing "limpiar" key counts as true, so the first resume with a gallery clears it.
        SharedPreferences  p = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        if((p.getBoolean("limpiar",true)==true) && galleryDrawable != null){
            galleryDrawable.clear();
            // Resetting the flag with commit makes the clearing happen once, until something sets
            // "limpiar" again.
            p.edit().putBoolean("limpiar",false).commit();
        }
        Log.i(TAG,"Activa actualmente");
        fullScreen();
        // Must come before refreshTotalAmount, because it is this call that reaches setUI and
        // creates tvMONEY.
        requestPermission_ManageOverlay();
        Log.d(TAG, "CurrentSize :" + currentOrder.size());
        // setUI has just reset the total text to "0€", so a non-empty order needs its total
        // written again.
        if (currentOrder.size() > 0)
            refreshTotalAmount();
        // Priority 999 puts this receiver ahead of lower-priority receivers for ordered "SEND"
        // broadcasts; onPause unregisters it.
        IntentFilter filter = new IntentFilter("SEND");
        filter.setPriority(999);
        registerReceiver(receptorServer, filter);
        // With no stored images, checkDownload starts downloads from the saved URLs; otherwise the
        // saved images are loaded once per instance and the base gallery is taken from utilities.
        if (!Utilities.checkIfAreImages()) {
            checkDownload();
        }
        else {
            if(!loaded){
            utilities.cargaImagenesGuardadas(getResources());
            loaded=true;
            }
            // Forces the next slider tick to resize the freshly loaded images to the panel.
            redimension = false;
            galleryDrawable =   utilities.getGalleryDrawableBase();
            Log.d(TAG, "onResume: numero imagenes: "+galleryDrawable.size());
            if(galleryDrawable==null){
                galleryDrawable= new ArrayList<>();
            }
        }
        // Rebinds the switcher on the layout that is now current.
        initializeImageSwitcher();
        if(timer != null) {
            // onPause already cancels and nulls the timer, so this branch only runs when a timer
            // survived some other way; both paths start a fresh slider.
            timer.cancel();
            Log.d(TAG, "onResume: iniciado slider");
        startSlider();


        }
        else
            startSlider();


    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancel and null the timer so onResume starts exactly one new slider.
        if(timer != null){
            timer.cancel();
            timer = null;
        }
        // Pairs with registerReceiver in onResume; without it the receiver would leak when the
        // activity is paused.
        unregisterReceiver(receptorServer);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, "RESTART ACTIVITY");
    }

    /**
     * Builds the layout, resets the total text, creates the switcher and the list adapter over the
     * existing currentOrder, and then applies saved preferences, which need those views and the
     * adapter to exist.
     */
    private void setUI() {
        setContentView(R.layout.activity_opcion_1);
        fullScreen();
        tvMONEY = (TextView) findViewById(R.id.tvAmount);
        tvMONEY.setText("0€");

        initializeImageSwitcher();
        initializeList();
        Button btnsalir = (Button) findViewById(R.id.buttonSalir);
        // Exit needs a long press and then two confirmations: this dialog's "Confirmar" opens
        // accept(), which asks again.
        btnsalir.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ControlActivityOption1.this);
                builder.setTitle("Salir");
                builder.setMessage("¿Quiere salir de la aplicación?");
                builder.setCancelable(false);
                // The positive slot holds "Cancelar" and only dismisses and restores full screen;
                // the negative slot holds "Confirmar".
                builder.setPositiveButton("Cancelar",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                fullScreen();
                            }
                        });
                builder.setNegativeButton("Confirmar",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                accept();
                            }
                        });

                builder.show();
                return true;
            }
        });

        // Called last because it sets colours and sizes on the views and adapter created above.
        setDefaultPreferences();

    }

    private void useLocalHost() {
        // commit writes synchronously, so the flag is stored before restartApplication ends the
        // process.
        getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit().putBoolean("local", true).commit();
        Toast.makeText(getApplicationContext(), "La aplicación necesita reiniciarse", Toast.LENGTH_LONG).show();
        restartApplication();

    }

    private void useIpDisplay() {
        getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit().putBoolean("local", false).commit();
        Toast.makeText(getApplicationContext(), "La aplicación necesita reiniciarse", Toast.LENGTH_SHORT).show();
        restartApplication();

    }


    /**
     * After a 5000 ms delay, schedules MainActivity through AlarmManager and then kills the
     * process. A trigger time of 0 is already past, so the alarm fires at once.
     * FLAG_CANCEL_CURRENT replaces any pending intent with the same request code.
     */
    private void restartApplication() {
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), 123456, i, PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager mgr = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                mgr.set(AlarmManager.RTC, 0, mPendingIntent);
                System.exit(0);
            }
        }, 5000);

    }


    /**
     * Called again on each slider tick and after dialogs close, so the bars are hidden again
     * whenever the system shows them.
     */
    public void fullScreen() {
        View decorView = getWindow().getDecorView();
        // Immersive sticky full screen, hiding status and navigation bars.
        decorView.setSystemUiVisibility(6054);

    }

    /**
     * Unlike delRowsAdapter it dereferences adapter and tvMONEY without checks, so it needs setUI
     * to have run first.
     */
    public void cleanViewData() {
        currentOrder.clear();
        adapter.notifyDataSetChanged();
        amountPay = 0;
        tvMONEY.setText("0€");

    }

    /**
     * Throws NumberFormatException on non-numeric text; the new period only takes effect at the
     * next startSlider.
     */
    private void changeTimeSlide(String time) {
        TIME_SLIDE = Integer.parseInt(time);


    }

    /**
     * Does nothing when the layout is not set yet. removeAllViews comes first because setFactory
     * adds two new views, and a ViewSwitcher accepts no more than two children.
     */
    public void initializeImageSwitcher() {
        sw = (ImageSwitcher) findViewById(R.id.imageSwitcherPromos);

        if (sw != null) {
            sw.removeAllViews();
            sw.setFactory(new ViewSwitcher.ViewFactory() {
                @Override
                public View makeView() {
                    ImageView myView = new ImageView(getApplicationContext());
                    // CENTER does no scaling, which is why redimensionaImagenes resizes the
                    // bitmaps to the panel beforehand.
                    myView.setScaleType(ImageView.ScaleType.CENTER);
                    myView.setLayoutParams(new
                            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
                    return myView;
                }
            });

                setAnimationSlider();
        }
    }

    /**
     * Animations are set on the switcher itself, so a value other than 0 or 1 keeps the previous
     * ones.
     */
    private void setAnimationSlider(){
        switch (anim) {
            case 0 :
                swPutFadeAnimation();
                break;
            case 1:
                swPutSlideAnimation();
                break;

        }
    }

    private void swPutFadeAnimation() {
        Animation in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        sw.setInAnimation(in);
        sw.setOutAnimation(out);

    }

    private void swPutSlideAnimation() {
        Animation in = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        Animation out = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
        sw.setInAnimation(in);
        sw.setOutAnimation(out);

    }


    /**
     * The first tick runs at once (delay 0), then one every TIME_SLIDE ms. The tick runs on the
     * Timer thread, so its work is posted to the UI thread.
     */
    public void startSlider() {
        position = 0;
        timer = new Timer();

        // Fallback when nothing set a period; setDefaultPreferences normally sets it from a
        // default of "3000".
        if (TIME_SLIDE == 0)
            TIME_SLIDE = 2000;
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {

                            fullScreen();
                            if (!redimension) {
                                redimensionaImagenes();

                            }
                            SharedPreferences  p = getSharedPreferences("MyPreferences", MODE_PRIVATE);
                            // Read again on each tick, so a preference change takes effect without
                            // a restart.
                            if(p.getString("MOSTRAR_PAGO","-1").equals("0")){
                                mostrarPago = false;
                            }
                            else mostrarPago = true;
                            // Guards against an empty gallery. With 3 images, position goes 0, 1,
                            // 2 and wraps to 0. If the gallery shrinks to position entries or
                            // fewer, ticks show nothing until startSlider resets position.
                            if (galleryDrawable != null && galleryDrawable.size() > position) {
                                sw.setImageDrawable(galleryDrawable.get(position));
                                position++;
                                if (position == galleryDrawable.size())
                                    position = 0;
                            }
                        } catch (Exception e) {
                            // Catching here keeps one failing tick, such as a failed resize, from
                            // crashing the UI thread; the next tick tries again.
                            Log.d(TAG, "run: Error: "+e.getMessage());
                            e.printStackTrace();

                        }
                    }
                });

            }
        }, 0, TIME_SLIDE);

    }

    /**
     * Shallow copy: a new list that holds the same Drawable objects.
     */
    private ArrayList<Drawable> copyArray(ArrayList<Drawable> gal) {
        ArrayList<Drawable> copy = new ArrayList<Drawable>();
        for (Drawable d: gal) {
            copy.add(d);
        }
        return copy;
    }

    /**
     * Resizes every base image to the target size and takes the result from utilities. The
     * snapshot from copyArray is taken before resetGalleryDrawable, so the loop runs over its own
     * list whatever that call does to the lists in utilities.
     */
    public synchronized void redimensionaImagenes() {
        if (findViewById(R.id.panelPhotos) != null) {
            WindowManager wm = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            Display disp = wm.getDefaultDisplay();
            // getRealMetrics includes areas that system bars cover, which matches the immersive
            // full-screen mode.
            disp.getRealMetrics(metrics);

            int height = metrics.heightPixels;

            if (galleryDrawable != null) {
                ArrayList<Drawable> draw = copyArray(utilities.getGalleryDrawableBase());
                utilities.resetGalleryDrawable();
                galleryDrawable.clear();
                int w = findViewById(R.id.panelPhotos).getWidth();
                int h = findViewById(R.id.panelPhotos).getHeight();
                // When the panel does not fill the screen height, resize to the screen height on both sides
                if (height != h) {
                    w = height;
                    h = height;
                }
                // When the panel height equals the screen height, w is the panel width; a width of
                // 0 (panel not yet measured) skips resizing, but galleryDrawable is still replaced
                // and redimension still becomes true.
                if (w != 0 && h != 0)
                    for (Drawable d: draw) {
                        // Each base drawable must be a BitmapDrawable; any other type throws
                        // ClassCastException, which the slider tick catches.
                        Bitmap i = Utilities.resizeImage(((BitmapDrawable) d).getBitmap(), w, h);
                        Utilities.loadImage(getResources(), i, false);
                        Log.d(TAG, "redimensionaImagenes: Tamaño de la lista drawble en utilidades:"+utilities.getGalleryDrawable());
                    }

                // The displayed list is taken from utilities after the loadImage calls instead of
                // being built here.
                galleryDrawable = utilities.getGalleryDrawable();
                Log.d(TAG, "redimensionaImagenes: Tamaño lista:"+galleryDrawable.size());
                redimension = true;
            }
        }
    }

    private void initializeList() {
        lvListOrder = (ListView) findViewById(R.id.lvOrder);
        // The adapter is built on currentOrder itself, so the list and the adapter always hold the
        // same rows.
        adapter = new ItemCustomAdapter(this, currentOrder);
        lvListOrder.setAdapter(adapter);

    }

    /**
     * Linear search by line id; single-item adds use it to ignore duplicates.
     */
    private boolean itemExist(int idLine) {
        for (Item cur : currentOrder)
            if (idLine == cur.getIDLine()) {
                return true;
            }
        return false;
    }

    /**
     * When an incoming batch's first item names a parent, that parent's current extras and their
     * amounts are removed first, so a resent set of extras replaces the old one. Only the first
     * item's parent is checked. Example: extras of 1.50 and 0.50 with amountPay 10.00 leave 8.00.
     */
    private void eliminaExtrasAsociados(ArrayList<Item> newItems) {
        if (adapter.getCount() > 0 && newItems.size() > 0) {
            if (!newItems.get(0).getParentID().equalsIgnoreCase("")) {
                // Integer.valueOf throws NumberFormatException if the parent id is not numeric.
                Item father = adapter.obtainItem(Integer.valueOf(newItems.get(0).getParentID()));
                if (father != null && father.hasExtras()) {
                    for (Item remove : father.getExtras()) {
                        amountPay -= remove.getPartialTotal();
                    }
                    father.removeExtras();
                    adapter.removeExtras(String.valueOf(father.getIDLine()));
                    adapter.notifyDataSetChanged();
                    refreshTotalAmount();

                }
            }
        }
    }

    /**
     * Returns 0 when no row has the id; callers only pass ids of parents the adapter has just
     * found.
     */
    private int getParentPos(int id) {
        for(int index = 0; index < currentOrder.size(); index++) {
            if(currentOrder.get(index).getIDLine() == id) return index;
        }
        return 0;
    }

    /**
     * The batch version has no duplicate check. An extra whose parent is missing is skipped
     * without touching the total, and the total and scroll are updated after each item.
     */
    private void addRowAdapter(ArrayList<Item> items) {
        for (Item cur : items) {
            if (cur.hasParent()) {
                Item father = adapter.obtainItem(Integer.valueOf(cur.getParentID()));
                if (father != null) {
                    father.setExtra(cur);
                    // Each extra goes right after its parent, so a batch of extras ends up
                    // reversed. Example: parent at index 2, extras A then B: A goes to 3, then B
                    // goes to 3 and A moves to 4.
                    currentOrder.add(getParentPos(father.getIDLine())+1, cur);
                    Log.i(TAG, "Es un artículo asociado/extra");
                } else continue;
            } else {
                Log.i(TAG, "Es un artículo base");
                currentOrder.add(cur);
            }
            amountPay += cur.getPartialTotal();
            adapter.notifyDataSetChanged();
            refreshTotalAmount();
            lvListOrder.smoothScrollToPosition(currentOrder.size());
        }
    }

    private void addRowAdapter(Item cur) {
        // A line id already in the order is logged and ignored, so a resent item is not counted
        // twice.
        if (itemExist(cur.getIDLine()))
            Log.i("ControlAct1", "El item ya existe | id:" + cur.getIDLine() + "|Nombre:" + cur.getName());
        else {

            if (cur.hasParent()) {
                Item father = adapter.obtainItem(Integer.valueOf(cur.getParentID()));
                if (father != null) {
                    father.setExtra(cur);
                    // Unlike the batch version, the extra is appended at the end instead of placed
                    // after its parent.
                    currentOrder.add(cur);
                    Log.i(TAG, "Es un artículo asociado/extra");
                } else return;
            } else {
                Log.i(TAG, "Es un artículo base");
                currentOrder.add(cur);
            }


            amountPay += cur.getPartialTotal();
            adapter.notifyDataSetChanged();
            refreshTotalAmount();
            lvListOrder.smoothScrollToPosition(currentOrder.size());
        }
    }

    /**
     * The row is split on commas: field 0 is a list position used only for the range check, fields
     * 1 to 3 go to modifyItem, field 4 is the discount and field 5 is the line id used to find the
     * item.
     */
    private void modifyRow(String row) {
        String[] data = utilities.getDataLine(row, ",");
        int pos = Integer.parseInt(data[0]);
        if (pos >= 0 && pos < currentOrder.size()) {
            Item mod = adapter.obtainItem(Integer.parseInt(data[5]));
            // The old partial total is taken out before the change and the new one is added after
            // it. Example: old 4.00, new 6.00, amountPay 10.00 becomes 6.00 and then 12.00.
            amountPay -= mod.getPartialTotal();
            mod.modifyItem(Double.parseDouble(data[1]), Double.parseDouble(data[2]), Double.parseDouble(data[3]));
            // Drops the first character of the discount field before the zero tests below.
            data[4] = data[4].substring(1);
            // "0", "0.0" and "0.00" all count as no discount. A non-zero value is applied in both
            // branches; when a discount was applied and the new one is zero, the description is
            // cut at its first '-'.
            if (!mod.isDtoApplied()) {
                if (!(data[4].equals("0")) && (!data[4].equals("0.0")) && (!data[4].equals("0.00")))
                    mod.modifyDto(data[4]);
            } else {
                if (!(data[4].equals("0")) && (!data[4].equals("0.0")) && (!data[4].equals("0.00")))
                    mod.modifyDto(data[4]);
                else mod.setDescription(mod.getDescription().split("-")[0]);
            }
            adapter.notifyDataSetChanged();
            amountPay += mod.getPartialTotal();
            refreshTotalAmount();
            lvListOrder.smoothScrollToPosition(pos);
        }
    }

    /**
     * pos counts every row, extras included. The item's extras are removed last first, each with
     * its amount taken off, and then the item itself.
     */
    private void delRow(int pos) {
        if (pos >= 0 && pos < currentOrder.size()) {
            Item current = (Item) lvListOrder.getItemAtPosition(pos);
            // do-while is only entered after hasExtras is true, so getExtraPos always sees at
            // least one extra.
            if(current.hasExtras()) do {
                Item remove = current.getExtraPos(current.numExtras() - 1);
                currentOrder.remove(remove);
               amountPay -= remove.getPartialTotal();
               current.removeExtra(current.numExtras() - 1);
            } while (current.hasExtras());
            currentOrder.remove(current);
            adapter.notifyDataSetChanged();
            amountPay -= current.getPartialTotal();
            refreshTotalAmount();
            lvListOrder.smoothScrollToPosition(currentOrder.size());
            // Resetting through cleanViewData makes the empty order show exactly 0 and drops any
            // floating-point remainder left in amountPay.
            if (currentOrder.isEmpty())
                cleanViewData();

        }
    }

    /**
     * Every step is null-checked, so it is safe to call before setUI has built the views.
     */
    private void delRowsAdapter() {
        if (currentOrder != null)
            currentOrder.clear();
        if (adapter != null)
            adapter.notifyDataSetChanged();
        if (tvMONEY != null)
            tvMONEY.setText("0€");
        amountPay = 0;

    }

    public void refreshTotalAmount() {
        if (amountPay != 0) {
            // new BigDecimal(double) keeps the exact binary value before rounding: 2.675 is stored
            // slightly below 2.675, so HALF_UP gives 2.67, not 2.68.
            BigDecimal a = new BigDecimal(amountPay).setScale(2, RoundingMode.HALF_UP);

            tvMONEY.setText(Utilities.formatCorrectDecimals(a.doubleValue()).concat("€"));
        } else tvMONEY.setText("0€");
        muestraEstadoListaLog();
    }

    /**
     * Writes each row's line id and name to the log.
     */
    public void muestraEstadoListaLog(){
        for (Item cur: currentOrder) {
            Log.i("Estado mesa",cur.getIDLine()+" - "+cur.getName());
        }
    }

    public void setActivityBackgroundColor() {
        // Four panels take their colours from preferences with the defaults shown;
        // Color.parseColor throws IllegalArgumentException on a malformed stored string.
        SharedPreferences p = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        ((ConstraintLayout)findViewById(R.id.panelPhotos)).setBackgroundColor(Color.parseColor(p.getString(MainActivity.COLOR_BACKGROUND_SWITCHER, "#ffffff")));
        ((ConstraintLayout)findViewById(R.id.constTitle)).setBackgroundColor(Color.parseColor(p.getString(MainActivity.COLOR_BACKGROUND_TITLE, "#2bba68")));
        ((ConstraintLayout)findViewById(R.id.constList)).setBackgroundColor(Color.parseColor(p.getString(MainActivity.COLOR_BACKGROUND_LIST, "#ffffff")));
        ((ConstraintLayout)findViewById(R.id.constPay)).setBackgroundColor(Color.parseColor(p.getString(MainActivity.COLOR_BACKGROUND_PAY, "#2bba68")));
        p.edit().commit();
    }

    public void setTextColor() {
        SharedPreferences p = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        ((TextView)findViewById(R.id.tvTitle)).setTextColor(Color.parseColor(p.getString(MainActivity.COLOR_TEXT_TITLE, "#ffffff")));
        // The adapter holds the list text colour, so the rows are redrawn by the notify call
        // below.
        adapter.setColor(p.getString(MainActivity.COLOR_TEXT_LIST, "#000000"));
        adapter.notifyDataSetChanged();
        ((TextView)findViewById(R.id.tvMainPay)).setTextColor((Color.parseColor(p.getString(MainActivity.COLOR_TEXT_TITLE, "#ffffff"))));
        // The amount uses the pay colour key, while the pay label above reuses the title colour
        // key.
        tvMONEY.setTextColor((Color.parseColor(p.getString(MainActivity.COLOR_TEXT_PAY, "#ffffff"))));
        p.edit().commit();
    }

    public void setTextSize() {
        SharedPreferences p = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        ((TextView) findViewById(R.id.tvTitle)).setTextSize(Float.parseFloat(p.getString(MainActivity.TEXT_SIZE_TITLE, "60")));
        // setTextSize(float) uses sp units. The pay label on the next line reuses the title size
        // key.
        tvMONEY.setTextSize(Float.parseFloat(p.getString(MainActivity.TEXT_SIZE_PAY, "60")));
        ((TextView)findViewById(R.id.tvMainPay)).setTextSize(Float.parseFloat(p.getString(MainActivity.TEXT_SIZE_TITLE, "60")));
        // Stored sizes are strings; Float.parseFloat throws on malformed text.
        adapter.setSize(Float.parseFloat(p.getString(MainActivity.TEXT_SIZE_LIST, "30")));
        adapter.notifyDataSetChanged();
        p.edit().commit();
    }
    /**
     * Starts the payment screen with request code 1, using the given total. cleanViewData empties
     * the order only after the bundle has been filled.
     */
    public void startPaymentActivity(String change,String total) {

        Intent i;
        i = new Intent(getBaseContext(), ControlActivityPay.class);
        Bundle b = new Bundle();
        b.putString("TOTAL", String.valueOf(total));
        b.putString("CHANGE", String.valueOf(change));
        b.putString("TIME_PAY", String.valueOf(TIME_PAY));
        i.putExtras(b);
        i.putExtra(MainActivity.ACTIVITY, 0);
        i.putExtra("util", utilities);
        cleanViewData();
        startActivityForResult(i, 1);

    }

    /**
     * Takes the total from amountPay; the bundle must be filled before cleanViewData sets
     * amountPay to 0, or the screen would get 0.
     */
    public void startPaymentActivity(String change) {

        Intent i;
        i = new Intent(getBaseContext(), ControlActivityPay.class);
        Bundle b = new Bundle();
        b.putString("TOTAL", String.valueOf(amountPay));
        b.putString("CHANGE", String.valueOf(change));
        b.putString("TIME_PAY", String.valueOf(TIME_PAY));
        i.putExtras(b);
        i.putExtra(MainActivity.ACTIVITY, 0);
        i.putExtra("util", utilities);
        cleanViewData();
        startActivityForResult(i, 1);

    }

    /**
     * Starts the summary screen with request code 3; the order is kept so the screen can return
     * items to add or rows to cancel.
     */
    public void startResumePaymentActivity(String resume) {
        Log.d(TAG, "startResumePaymentActivity: Iniciando Vista resumen");
        Intent i;
        i = new Intent(getBaseContext(), ControlActivityResume.class);
        Bundle b = new Bundle();
        b.putString("TOTAL", resume);
        i.putExtras(b);
        i.putExtra(MainActivity.ACTIVITY, 0);
        i.putExtra("util", utilities);
        startActivityForResult(i, 3);

    }
    /**
     * Request codes: 1 is the payment screen, 2 is the image screen (ControlActivityOption2), 3 is
     * the summary screen, plus the overlay settings code. The result code then picks the action.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_OVERLAY_PERMISSION && resultCode == REQUEST_OVERLAY_PERMISSION)
            setUI();

        // From the summary: OK pays with the returned change and total, 2 cancels the charge and
        // shows the images, 3 adds returned items, 4 cancels one row.
        if (requestCode == 3) {
            if (resultCode == RESULT_OK) {

                Log.d(TAG, "Se ha cerrado para pagar");
                startPaymentActivity(data.getStringExtra("change"),data.getStringExtra("total"));
            }
            if(resultCode == 2){
                Log.d(TAG, "onActivityResult: Se ha cerrado para cancelar el cobro");
            Log.d(TAG, "Lanza activity imagenes");
            // Pauses the UDP server and clears the order before the image screen starts.
            ServerUDP.setPaused();
                Intent i;
            i = new Intent(getApplicationContext(), ControlActivityOption2.class);
            i.putExtra("ACTIVITY", 0);
            i.putExtra("util", utilities);
            cleanViewData();
                startActivityForResult(i, 2);


            }
            if(resultCode == 3) {
                // "ADD" holds either one Item or a list; the cast to Item fails with
                // ClassCastException for a list, and the catch then treats it as an ArrayList.
                try {
                    Log.d(TAG, "Se ha cerrado pagar por añadir, añadiendo item");
                    addRowAdapter((Item) data.getSerializableExtra("ADD"));
                }
                catch (Exception e){
                            addRowAdapter((ArrayList<Item>) data.getSerializableExtra("ADD"));

            }
            }
            if(resultCode == 4){
                // "CANCEL" holds a row position as text; Integer.parseInt throws on non-numeric
                // text.
                String cancel = (String) data.getSerializableExtra("CANCEL");
                delRow(Integer.parseInt(cancel));
            }
        }
        // From payment: OK goes on to the image screen; 2 replaces the cleared order with the
        // returned item or items.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {

                Log.d(TAG, "Lanza activity imagenes");
                Intent i;
                ServerUDP.setPaused();
                i = new Intent(getApplicationContext(), ControlActivityOption2.class);
                i.putExtra("ACTIVITY", 0);
                i.putExtra("util", utilities);
                cleanViewData();
                startActivityForResult(i, 2);
            }
            if(resultCode == 2){

                                try {
                                    Log.d(TAG, "Se ha cerrado pagar por añadir, añadiendo item");
                                    Item item = (Item) data.getSerializableExtra("ADD");
                                    cleanViewData();
                                    addRowAdapter(item);
                                }
                                catch (Exception e){
                                    ArrayList<Item> it = (ArrayList<Item>)data.getSerializableExtra("ADD");
                                    cleanViewData();
                                    addRowAdapter(it);

                                }
            }
        }
        // From the image screen: 2 adds items, 3 ends the process, 4 switches to another display
        // activity, 5 starts payment.
        if (requestCode == 2) {
            if(resultCode == 2){
                try {
                    Log.d(TAG, "Se ha cerrado imagenes por add");
                    addRowAdapter((Item) data.getSerializableExtra("ADD"));
                }
                catch (Exception e){
                    addRowAdapter((ArrayList<Item>) data.getSerializableExtra("ADD"));
                }

            }
            if(resultCode == 3){
                Log.d(TAG, "Se ha cerrado imagenes para cerrar la aplicación");
                finish();
                System.exit(0);
            }
            if(resultCode == 4){
                Log.d(TAG, "Se ha cerrado imagenes para cambiar de activity");
                // A missing "ACTIVITY" extra gives 0, which startActivitySwitch ignores.
                startActivitySwitch(data.getIntExtra("ACTIVITY",0));
            }
            if(resultCode == 5){
                Log.d(TAG, "Se ha cerrado imagenes para pagar");
                startPaymentActivity(data.getStringExtra("change"),data.getStringExtra("total"));
            }

        }
    }

    /**
     * Each override turns one received command into a call on this activity's list, styling or
     * navigation methods.
     */
    private void initializeServer() {
        receptorServer = new ReceptorServer() {
            @Override
            protected void addAll(ArrayList<Item> items) {
                // A full resend replaces the whole order instead of merging with it.
                cleanViewData();
                addRowAdapter(items);
            }

            @Override
            protected void add(ArrayList<Item> items) {
                Log.d(TAG, "add: recibido añadir");
                // Old extras of the named parent are removed before the new batch is added, so
                // they are not counted twice.
                eliminaExtrasAsociados(items);
                addRowAdapter(items);
            }

            @Override
            protected void add(Item items) {
                Log.d(TAG, "Recibido en receptor añadir");
                addRowAdapter(items);
            }

            @Override
            protected void cancel(String pos) {
                Log.d(TAG, "Recibido en receptor eliminar artículo");
                delRow(Integer.parseInt(pos));
            }

            @Override
            protected void changeText() {
                Log.d(TAG, "Recibido en receptor cambia texto");
                actualizaTexto();
            }

            @Override
            protected void del() {
                Log.d(TAG, "Recibido en receptor eliminar todos los artículos");
                // Clears the order without touching views that may be missing, then opens the
                // image screen with request code 2.
                delRowsAdapter();
                Log.d(TAG, "redimensionaImagenes: tamaño comp"+Utilities.galleryDrawablePantallaCompleta.size());
                Log.d(TAG, "redimensionaImagenes: tamaño rdraw"+Utilities.galleryDrawable.size());
                Log.d(TAG, "redimensionaImagenes: tamaño base"+Utilities.galleryDrawableBase.size());

                Intent i = new Intent(getApplicationContext(), ControlActivityOption2.class);
                i.putExtra("ACTIVITY", 0);
                i.putExtra("util", utilities);

                startActivityForResult(i, 2);
            }

            @Override
            protected void modify(String line) {
                Log.d(TAG, "Recibido en receptor modificar linea");
                modifyRow(line);
            }

            @Override
            protected void pay(String resume) {
                Log.d(TAG, "Recibido en receptor resumen pago: Valor "+resume);
                // A null summary is ignored; otherwise mostrarPago chooses between the summary
                // screen and clearing to the image screen.
                if(resume!=null){
                    if(mostrarPago){
                        Log.d(TAG, "pay: Inicia activity for result resumen");
                        startResumePaymentActivity(resume);
                    }
                    else{
                        Log.d(TAG, "pay: Muestra Vista imagenes");
                        delRowsAdapter();
                        Intent i = new Intent(getApplicationContext(), ControlActivityOption2.class);
                        i.putExtra("ACTIVITY", 0);
                        i.putExtra("util", utilities);
                        startActivityForResult(i, 2);
                    }
                }
            }
            @Override
            protected void noCash() {
                Toast.makeText(getApplicationContext(), "El dispositivo no dispone de cajón", Toast.LENGTH_LONG).show();
            }

            @Override
            protected void deliverMoney(String change , String total) {
                Log.d(TAG, "Recibido en receptor pagar");
                if(mostrarPago){
                    // A null or empty total falls back to amountPay through the one-argument
                    // version.
                    if(total==null || total.isEmpty()){
                        startPaymentActivity(change);

                    }
                    else{
                        startPaymentActivity(change,total);

                    }
                }
                else{
                    delRowsAdapter();
                    Intent i = new Intent(getApplicationContext(), ControlActivityOption2.class);
                    i.putExtra("ACTIVITY", 0);
                    i.putExtra("util", utilities);
                    startActivityForResult(i, 2);
                }

            }

            @Override
            protected void textSize() {
                Log.d(TAG, "Recibido en receptor cambio tamaño texto");
                setTextSize();
            }

            @Override
            protected void colorText() {
                Log.d(TAG, "Recibido en receptor cambia color texto");
                setTextColor();
            }

            @Override
            protected void changeTime(String slide, String deliver) {
                Log.d(TAG, "Recibido en receptor cambia tiempo pagar");
                changeTimeSlide(slide);
                // Both values are parsed as integers; a non-numeric string throws
                // NumberFormatException.
                TIME_PAY = Integer.parseInt(deliver);
            }

            @Override
            protected void setAnimation(String value) {
                Log.d(TAG, "Recibido en receptor selecciona animación");
                setAnimationValue(Integer.parseInt(value));
                // Rebinding the switcher applies the new animation right away instead of waiting
                // for the next resume.
                initializeImageSwitcher();
            }

            @Override
            protected void changeActivity(String code) {
                Log.d(TAG, "Recibido en receptor cambiar activity");

                startActivitySwitch(Integer.parseInt(code));
            }

            @Override
            protected void exit() {
                Log.d(TAG, "Recibido en receptor finalizar activity");
                // Kills the process at once without finishing the activity or calling onPause.
                android.os.Process.killProcess(android.os.Process.myPid());

            }

            @Override
            protected void colorBackground() {
                Log.d(TAG, "Recibido en receptor cambio color fondo");
                setActivityBackgroundColor();
            }

            @Override
            protected void imageURL(String url) {
                Log.d(TAG, "Recibido en receptor descarga imagenes");

                // When the download finishes, the base gallery is reloaded and resized, and the
                // slider restarts with the old timer cancelled so only one timer runs.
                new DownloadImagesTask(new DownloadImagesTask.AsyncResponse() {
                    @Override
                    public void processFinish(ArrayList<Bitmap> gallery) {
                        galleryDrawable = utilities.getGalleryDrawableBase();
                        redimensionaImagenes();
                        Log.d(TAG, "processFinish: numero de imagenes:"+galleryDrawable.size());
                        if(timer!=null)
                            timer.cancel();
                        startSlider();
                        Log.d(TAG, "imageURL: Slider abierto dentro de execute");
                    }
                }, getApplicationContext(), getResources()).execute(url);
                Log.d(TAG, "imageURL: Slider abierto nuevamente fuera de execute");
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
            }


        };
    }

    /**
     * anim is static, so the choice also applies to any other instance of this class.
     */
    private void setAnimationValue(int value) {
        anim = value;

    }
    /**
     * Second confirmation for the exit button; "SI" kills the process right away and "NO"
     * dismisses and restores full screen.
     */
    public void accept() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Confirmación");
        builder.setMessage("¿Está seguro que quiere salir de la aplicación?");
        builder.setCancelable(false);
        builder.setPositiveButton("SI",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        android.os.Process.killProcess(android.os.Process.myPid());
                        try {
                            finalize();
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }

                    }
                });
        builder.setNegativeButton("NO",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        fullScreen();

                    }
                }
        );
        builder.show();
    }

    /**
     * Reads keys URL+1, URL+2 and so on until the first missing key, so a gap stops the scan: with
     * keys 1, 2 and 4, only 1 and 2 are read. Only addresses containing ".jpg" or ".png" are
     * downloaded, each by its own task.
     */
    private void imageTaskLoader(Bundle b) {
        String d;
        int valor = 1;
        do {
            d = b.getString(MainActivity.URL.concat(String.valueOf(valor)));
            if (d != null) {
                Log.d(TAG, "Dirección recibida en iteración " + valor + ": " + d);
                if (d.contains(".jpg") || d.contains(".png")) {
                    Log.d(TAG, "Ejecutando AsyncTask");
                    new DownloadImagesTask(new DownloadImagesTask.AsyncResponse() {
                        @Override
                        public void processFinish(ArrayList<Bitmap> output) {
                            // The callback only refreshes galleryDrawable while the switcher is
                            // still in the layout.
                            if (findViewById(R.id.imageSwitcherPromos) != null) {
                                galleryDrawable = utilities.getGalleryDrawableBase();
                                Log.d(TAG, "processFinish: numero de imagenes:"+galleryDrawable.size());
                            }
                        }
                    }, getApplicationContext(), getResources()).execute(d);
                } else {
                    Log.d(TAG, "La dirección no tiene la extensión .jpg o .png");
                }
            }
            valor++;
        } while (d != null);
    }

    /**
     * Codes 1 to 4 open ControlActivityOption2 to Option5 in that order and finish this activity;
     * any other code, 0 included, does nothing.
     */
    public void startActivitySwitch(int code) {
        Intent intent;
        switch (code) {
            case 1:
                intent = new Intent(this, ControlActivityOption2.class);
                intent.putExtra("util", utilities);
                startActivity(intent);
                finish();
                break;
            case 4:
                intent = new Intent(this, ControlActivityOption5.class);
                intent.putExtra("util", utilities);
                startActivity(intent);
                finish();
                break;
            case 3:
                intent = new Intent(this, ControlActivityOption4.class);
                intent.putExtra("util", utilities);
                startActivity(intent);
                finish();
                break;
            case 2:
                intent = new Intent(this, ControlActivityOption3.class);
                intent.putExtra("util", utilities);
                startActivity(intent);
                finish();
                break;

        }

    }

    /**
     * Runs once per instance. It copies the saved URLs into a Bundle, stopping at the first
     * missing index, clears the gallery, starts the downloads and restarts the slider.
     */
    public void checkDownload() {
        if(!loaded) {
            Log.d(TAG, "Las imagenes no están cargadas");
            Bundle b = new Bundle();
            SharedPreferences p = getSharedPreferences("MyPreferences", MODE_PRIVATE);
            int inc = 1;
            String url;
            do {
                url = p.getString(MainActivity.URL + String.valueOf(inc), null);
                if (url != null) {
                    // Same key scheme as imageTaskLoader, so both stop at the same index.
                    b.putString(MainActivity.URL + String.valueOf(inc), url);
                }
                inc++;
            } while (url != null);
            initializeImageSwitcher();
            if (galleryDrawable != null)
                galleryDrawable.clear();
            imageTaskLoader(b);
            loaded = true;
            // The slider starts before the downloads finish; until a callback fills the gallery,
            // ticks show nothing.
            if (timer == null)
                startSlider();
            else {
                timer.cancel();
                startSlider();
            }

        }


        else Log.d(TAG, "Las imagenes están descargadas");
    }

    /**
     * Defaults are "SU PEDIDO:" for the title and "TOTAL:" for the pay label; both views must
     * exist, so setUI must have run.
     */
    public void actualizaTexto(){
        SharedPreferences sharedPreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        ((TextView)findViewById(R.id.tvTitle)).setText(sharedPreferences.getString("TEXTO_TITULO", "SU PEDIDO:"));
        ((TextView)findViewById(R.id.tvMainPay)).setText((sharedPreferences.getString("TEXTO_PAGO", "TOTAL:")));
    }

    /**
     * Loads pay time (default 5000), slide period (default 3000), animation (default 0) and the
     * payment display flag, then applies colours, sizes and texts. All numbers are stored as
     * strings, and malformed values throw when parsed.
     */
    public void setDefaultPreferences() {
        SharedPreferences p = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        TIME_PAY = Integer.parseInt(p.getString("TIME_PAY", "5000"));
        changeTimeSlide(p.getString("TIME_IMAGE_SLIDE", "3000"));
        setAnimationValue(Integer.parseInt((p.getString("ANIMATION", "0"))));
        if(p.getString("MOSTRAR_PAGO","-1").equals("0")){
            mostrarPago = false;
        }
        else mostrarPago = true;
        setTextColor();
        setTextSize();
        setActivityBackgroundColor();
        actualizaTexto();
    }


}
