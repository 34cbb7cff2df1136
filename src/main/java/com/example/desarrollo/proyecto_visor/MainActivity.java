package com.example.desarrollo.proyecto_visor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.example.desarrollo.proyecto_visor.control.ControlActivityOption1;

/**
 * Arranque de la aplicación: pone en marcha el servidor que recibe los comandos del TPV
 * y abre el modo de visualización 0 (ControlActivityOption1).
 * Guarda además las claves de las preferencias "MyPreferences" que leen las pantallas.
 */
public class MainActivity extends AppCompatActivity {

    public static final String ACTIVITY = "ACTIVITY";
    public static final String URL = "URL";//Se guardan como URL1, URL2, ...

    public static final String COLOR_BACKGROUND_SWITCHER = "COLOR_BACKGROUND_SWITCHER";
    public static final String COLOR_BACKGROUND_TITLE = "COLOR_BACKGROUND_TITLE";
    public static final String COLOR_BACKGROUND_LIST = "COLOR_BACKGROUND_LIST";
    public static final String COLOR_BACKGROUND_PAY = "COLOR_BACKGROUND_PAY";

    public static final String COLOR_TEXT_TITLE = "COLOR_TEXT_TITLE";
    public static final String COLOR_TEXT_LIST = "COLOR_TEXT_LIST";
    public static final String COLOR_TEXT_PAY = "COLOR_TEXT_PAY";
    public static final String COLOR_TEXT_ITEM = "COLOR_TEXT_ITEM";

    public static final String TEXT_SIZE_TITLE = "TEXT_SIZE_TITLE";
    public static final String TEXT_SIZE_PAY = "TEXT_SIZE_PAY";
    public static final String TEXT_SIZE_LIST = "TEXT_SIZE_LIST";
    public static final String TEXT_SIZE_ITEM = "TEXT_SIZE_ITEM";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ServerUDP.startServer(getApplicationContext());
        Intent intent = new Intent(this, ControlActivityOption1.class);
        intent.putExtra("util", new Utilities());
        startActivity(intent);
        finish();
    }
}
