package com.example.desarrollo.proyecto_visor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Utilidades compartidas por las pantallas: la pasa MainActivity como extra "util".
 * Las galerías y las url descargadas son estáticas: las comparten todas las pantallas del proceso.
 */
public class Utilities implements Serializable {
    private static final String TAG = "UTILITIES";

    public static ArrayList<String> urlGuardadas = new ArrayList<>();//Url de las imágenes ya descargadas
    public static ArrayList<Drawable> galleryDrawableBase = new ArrayList<>();//Imágenes tal como se descargaron
    public static ArrayList<Drawable> galleryDrawable = new ArrayList<>();//Imágenes redimensionadas para el panel
    public static ArrayList<Drawable> galleryDrawablePantallaCompleta = new ArrayList<>();//Imágenes a pantalla completa

    //-------------------------------------------------------------------
    // - IMÁGENES -
    //-------------------------------------------------------------------

    public static boolean urlDescargada(String url) {
        return urlGuardadas.contains(url);
    }

    /**
     * Añade la imagen a la galería base y, si save es true, la guarda en un fichero
     * para mostrarla de nuevo en el siguiente arranque.
     */
    public static void addToGalleryBase(Resources res, Bitmap bitmap, boolean save) {
        galleryDrawableBase.add(new BitmapDrawable(res, bitmap));
        if (save) {
            File dir = imagesDir();
            dir.mkdirs();
            File file = new File(dir, String.format(Locale.ROOT, "imagen%03d.png", storedImages().length + 1));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                Log.e(TAG, "No se ha podido guardar la imagen: " + e.getMessage());
            }
        }
    }

    public static void loadImage(Resources res, Bitmap bitmap, boolean fullScreen) {
        if (fullScreen) {
            galleryDrawablePantallaCompleta.add(new BitmapDrawable(res, bitmap));
        } else {
            galleryDrawable.add(new BitmapDrawable(res, bitmap));
        }
    }

    public static boolean checkIfAreImages() {
        return storedImages().length > 0;
    }

    public static Bitmap resizeImage(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    private static File imagesDir() {
        return new File(Environment.getExternalStorageDirectory(), "proyecto_visor");
    }

    private static File[] storedImages() {
        File[] files = imagesDir().listFiles();
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    /**
     * Carga en la galería base las imágenes guardadas en anteriores descargas.
     */
    public void cargaImagenesGuardadas(Resources res) {
        galleryDrawableBase.clear();
        for (File file : storedImages()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            if (bitmap != null) {
                addToGalleryBase(res, bitmap, false);
            }
        }
    }

    /**
     * Devuelve una copia: quien la recibe puede vaciarla sin perder las imágenes base.
     */
    public ArrayList<Drawable> getGalleryDrawableBase() {
        return new ArrayList<>(galleryDrawableBase);
    }

    public ArrayList<Drawable> getGalleryDrawable() {
        return galleryDrawable;
    }

    public void resetGalleryDrawable() {
        galleryDrawable.clear();
    }

    //-------------------------------------------------------------------
    // - PANTALLA -
    //-------------------------------------------------------------------

    /**
     * Pone una vista encima de la barra de estado ("top") o de la de navegación ("bottom")
     * para que el cliente no pueda desplegarlas. Necesita el permiso de overlay.
     */
    public static void disableBar(Context context, String bar) {
        Resources res = context.getResources();
        int id = res.getIdentifier(bar.equals("top") ? "status_bar_height" : "navigation_bar_height", "dimen", "android");
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, id > 0 ? res.getDimensionPixelSize(id) : 0, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSPARENT);
        params.gravity = bar.equals("top") ? Gravity.TOP : Gravity.BOTTOM;
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(new View(context), params);
    }

    //-------------------------------------------------------------------
    // - DATOS -
    //-------------------------------------------------------------------

    public static String formatCorrectDecimals(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Decimales que cuentan: 3.0 tiene 0, 2.5 tiene 1.
     */
    public static int countDecimals(Double value) {
        return Math.max(0, BigDecimal.valueOf(value).stripTrailingZeros().scale());
    }

    public static int parseDoubleInt(Double value) {
        return value.intValue();
    }

    public String[] getDataLine(String line, String separator) {
        return line.split(separator);
    }

    /**
     * Crea un Item a partir de idLine,name,description,uds,price,partialTotal,dto,parentID.
     * Tras el split, el parentID vacío de una línea base puede no estar.
     */
    public Item createItemFromData(String[] data) {
        return new Item(Integer.parseInt(data[0].trim()), data[1], data[2],
                Double.parseDouble(data[3]), Double.parseDouble(data[4]), Double.parseDouble(data[5]),
                Double.parseDouble(data[6]), data.length > 7 ? data[7].trim() : "");
    }
}
