package com.example.desarrollo.proyecto_visor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Downloads each given URL on a background thread and hands the bitmaps to delegate on the UI
 * thread. URLs already recorded in Utilities are skipped, and failed downloads are left out, so
 * the result can be shorter than the input.
 */
public class DownloadImagesTask extends AsyncTask<String, Void, ArrayList<Bitmap>> {
        // Context from which the task was called
        private Context context;
        public Resources res;
        private final String TAG = "DownloadImagesTask";
        public AsyncResponse delegate = null;//Call back interface

        public DownloadImagesTask(AsyncResponse asyncResponse, Context context, Resources resources) {
            delegate = asyncResponse;//Assigning call back interface through constructor
            this.context = context;
            this.res = resources;
        }


        @Override
        protected ArrayList<Bitmap> doInBackground(String... url) {
            ArrayList<Bitmap> imagenesDescargadas = new ArrayList<>();
            for (String urlInt : url) {
                // Only a URL whose download succeeded is appended to Utilities.urlGuardadas, so a
                // failed one is tried again later.
                if (!Utilities.urlDescargada(urlInt)) {
                    Log.d("CONTROLACTIVITYOPTION", "doInBackground: la url no está descargada aún: " + urlInt);
                    Bitmap imagenDescargada = download_Image(urlInt);
                    if(imagenDescargada==null){
                        Log.d(TAG, "El valor de la imagen a descargar es null");
                        Log.d("CONTROLACTIVITYOPTION", "El valor de la imagen a descargar es null");
                    }else{
                        imagenesDescargadas.add(imagenDescargada);
                        Utilities.addToGalleryBase(res, imagenDescargada, true);
                        Log.d("CONTROLACTIVITYOPTION", "doInBackground: " + imagenDescargada);
                        Utilities.urlGuardadas.add(urlInt);//Estamos guardando la url de la imagen descargada
                        Log.d("CONTROLACTIVITYOPTION", "doInBackground: Ultima url guardada en utilidades:" + urlInt);
                    }
                }else{
                    Log.d("CONTROLACTIVITYOPTION", "doInBackground: La url ya ha sido descargada");
                }
                // Cancellation is checked only between URLs, so the download in progress finishes
                // first. A cancelled task gets onCancelled instead of onPostExecute, so delegate
                // is not called.
                if (isCancelled()) break;//Para la iteración parando la ejecución del bucle
            }
            return imagenesDescargadas;
        }

        @Override
        protected void onPostExecute(ArrayList<Bitmap> result) {
            Log.d(TAG, "Terminado de descargar imagenes");
            Log.d("CONTROLACTIVITYOPTION", "Terminado de descargar imagenes");
            delegate.processFinish(result);
        }

        /**
         * Returns null if the connection fails or the stream cannot be decoded as an image.
         */
        private Bitmap download_Image(String url) {
            Log.d(TAG, "Descargando imagenes: download_Image()");
            Bitmap bm = null;
            try {
                URL aURL = new URL(url);
                URLConnection conn = aURL.openConnection();
                conn.connect();
                InputStream is = conn.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);
                bm = BitmapFactory.decodeStream(bis);
                bis.close();
                is.close();
            } catch (IOException e) {
                Log.e(TAG, "Error getting the image from server : " + e.getMessage());
                Log.e("CONTROLACTIVITYOPTION", "Error getting the image from server : " + e.getMessage());
            }
            Log.d(TAG, "Imagen descargada: " +bm);
            return bm;
        }


        public interface AsyncResponse {
            public void processFinish(ArrayList<Bitmap> output);
        }


}
