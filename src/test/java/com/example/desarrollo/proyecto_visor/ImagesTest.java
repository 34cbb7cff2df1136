/*
 * Tests that picture commands make the first display download images from a small HTTP server on
 * this machine. The server answers from the served map, and serve() fills that map with a PNG for
 * a given path. AsyncTask work goes to a paused executor, so image() can send a command, run the
 * queued download and then deliver its result on the main looper. One test checks that images kept
 * in the slider return after a restart, and the other checks that a failed download can be tried
 * again.
 */
package com.example.desarrollo.proyecto_visor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.example.desarrollo.proyecto_visor.control.ControlActivityOption1;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Promotional pictures fetched from an HTTP server on this machine. */
public class ImagesTest extends AppTest {
    /**
     * Maps a request path to its PNG bytes. The server's dispatcher thread reads this map while
     * the test thread fills and clears it, so it is a concurrent map.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /**
     * Queued AsyncTask work waits here until runAll(), so each download happens only at the point
     * the test chooses.
     */
    private final PausedExecutorService downloads = new PausedExecutorService();
    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        ShadowPausedAsyncTask.overrideExecutor(downloads);
        // Port 0 lets the system pick a free port, and url() reads it back. A backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // A path that is not served gets 404, and a length of -1 means no body follows. Any
            // other path gets 200 with its exact byte count.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void serve(String path) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Any valid PNG is enough, so each path gets a blank 40x30 RGB picture.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        served.put(path, png.toByteArray());
    }

    private void image(String command) {
        send(command);
        // The download runs first and posts its result to the main looper. Idling before runAll()
        // would find nothing to deliver.
        downloads.runAll();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void twoImagesFillTheSliderAndAreShownAgainAtTheNextStart() throws Exception {
        serve("/a.png");
        serve("/b.png");
        ControlActivityOption1 display = display(ControlActivityOption1.class);
        image("IMAGE\nIMAGE=" + url("/a.png") + "\nURL1=" + url("/a.png"));
        assertEquals(1, display.galleryDrawable.size());
        image("IMAGE\nIMAGE=" + url("/b.png") + "\nURL2=" + url("/b.png"));
        assertEquals(2, display.galleryDrawable.size());

        // Nothing can be downloaded after this point, so the two images expected at the next start
        // must come from what the app kept.
        served.clear();
        destroyActivities();
        newProcess();
        ControlActivityOption1 next = display(ControlActivityOption1.class);
        // The condition is polled because galleryDrawable may still be null just after the display
        // starts.
        waitFor(() -> next.galleryDrawable != null && next.galleryDrawable.size() == 2);
    }

    @Test
    public void aFailedDownloadAddsNothingAndIsTriedAgain() throws Exception {
        ControlActivityOption1 display = display(ControlActivityOption1.class);
        // Nothing is served yet, so this request gets 404 and the slider stays empty. Serving the
        // same URL and sending it again then yields one image, which shows the failure was not
        // recorded as done.
        image("IMAGE\nIMAGE=" + url("/a.png"));
        assertEquals(0, display.galleryDrawable.size());
        serve("/a.png");
        image("IMAGE\nIMAGE=" + url("/a.png"));
        assertEquals(1, display.galleryDrawable.size());
    }
}
