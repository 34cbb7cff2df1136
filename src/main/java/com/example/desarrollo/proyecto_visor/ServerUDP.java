package com.example.desarrollo.proyecto_visor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Servidor UDP que recibe los comandos del TPV y los reparte como broadcasts "SEND" a la pantalla activa.
 * Un datagrama es un comando en UTF-8, líneas separadas por '\n': la primera es la ACTION;
 * una línea CLAVE=VALOR se guarda en las preferencias "MyPreferences" y va como extra CLAVE;
 * el resto son los datos LINE (un Item en ADD, una lista de Item en ADDA y ADDALL, la propia línea en CANCEL y MODIFY).
 */
public class ServerUDP implements Runnable {
    public static final int PORT = 5555;
    private static final String TAG = "SERVERUDP";
    private static final Pattern KEY_VALUE = Pattern.compile("([A-Za-z_][A-Za-z0-9_]*)=(.*)");

    private static ServerUDP server;
    private static volatile boolean paused = false;

    private final DatagramSocket socket;
    private volatile Context context;

    private ServerUDP(DatagramSocket pSocket) {
        socket = pSocket;
    }

    /**
     * Arranca el servidor una sola vez por proceso; los comandos se entregan en el contexto dado.
     */
    public static synchronized void startServer(Context pContext) {
        if (server == null) {
            try {
                server = new ServerUDP(new DatagramSocket(PORT));
            } catch (SocketException e) {
                Log.e(TAG, "No se puede escuchar en el puerto " + PORT + ": " + e.getMessage());
                return;
            }
            Thread thread = new Thread(server, "ServerUDP");
            thread.setDaemon(true);
            thread.start();
        }
        server.context = pContext.getApplicationContext();
    }

    /**
     * La venta se ha cerrado (cobrada o cancelada); el siguiente comando recibido lo desmarca.
     */
    public static void setPaused() {
        paused = true;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[65535];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                Log.e(TAG, "Servidor detenido: " + e.getMessage());
                return;
            }
            paused = false;
            String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            try {
                context.sendBroadcast(command(context, message));
            } catch (RuntimeException e) {
                Log.e(TAG, "Comando no válido: " + message, e);
            }
        }
    }

    /**
     * Convierte un comando en el intent "SEND" que reciben las pantallas (ReceptorServer).
     */
    static Intent command(Context context, String message) {
        String[] lines = message.split("\r?\n");
        String action = lines[0].trim();
        Intent intent = new Intent("SEND");
        intent.putExtra("ACTION", action);
        SharedPreferences.Editor editor = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit();
        ArrayList<String> data = new ArrayList<>();
        for (int i = 1; i < lines.length; i++) {
            Matcher keyValue = KEY_VALUE.matcher(lines[i]);
            if (keyValue.matches()) {
                editor.putString(keyValue.group(1), keyValue.group(2));
                intent.putExtra(keyValue.group(1), keyValue.group(2));
            } else if (!lines[i].trim().isEmpty()) {
                data.add(lines[i]);
            }
        }
        editor.commit();
        Utilities utilities = new Utilities();
        switch (action) {
            case "ADD":
                intent.putExtra("LINE", utilities.createItemFromData(utilities.getDataLine(data.get(0), ",")));
                break;
            case "ADDA":
            case "ADDALL":
                ArrayList<Item> items = new ArrayList<>();
                for (String line : data) {
                    items.add(utilities.createItemFromData(utilities.getDataLine(line, ",")));
                }
                intent.putExtra("LINE", items);
                break;
            case "CANCEL":
            case "MODIFY":
                intent.putExtra("LINE", data.get(0));
                break;
        }
        return intent;
    }
}
