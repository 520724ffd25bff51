/*
 * Runs HttpRequestTask against a JDK HttpServer on a free local port and checks the messages the
 * task posts to a main-looper Handler. Each request posts what 0 at start, then either 1 with the
 * exception or 2 with the text or Bitmap, and each message carries a URI under "uri". The server
 * handler echoes the method and body, except for a redirect, an image, a 404 and a fixed text. The
 * tests idle the main looper themselves, within a time limit, until the messages are handled.
 */
package net.daum.adam.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** HttpRequestTask against a small local server that echoes what it gets. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTaskTest {
    // a 1x1 PNG
    private static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    private HttpServer server;
    private String baseUrl;
    private final List<Message> messages = new CopyOnWriteArrayList<>();
    private final Handler recorder = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The Looper recycles a Message once handleMessage returns, so a copy is stored for
            // reading later.
            Message copy = Message.obtain(msg);
            messages.add(copy);
        }
    };

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for baseUrl.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", this::answer);
        server.start();
        baseUrl = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        try (InputStream body = exchange.getRequestBody()) {
            body.transferTo(in);
        }
        // The default reply is the method, a space and the request body, e.g. POST
        // q=pizza+%26+pasta.
        byte[] out = (exchange.getRequestMethod() + " " + in.toString(StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        int status = 200;
        if (path.equals("/moved")) {
            exchange.getResponseHeaders().set("Location", baseUrl + "/hello");
            status = 302;
        } else if (path.equals("/image.png")) {
            out = PNG;
        } else if (path.equals("/missing")) {
            status = 404;
        } else if (path.equals("/hello")) {
            out = "hello\r\nad".getBytes(StandardCharsets.UTF_8);
        }
        // A length of -1 tells HttpServer that the 302 has no body, so the body stream is skipped;
        // the 404 still sends the echo as its body.
        exchange.sendResponseHeaders(status, status == 302 ? -1 : out.length);
        if (status != 302) {
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(out);
            }
        }
        exchange.close();
    }

    /**
     * Idles the main looper so pending messages reach recorder, and returns the first message that
     * is not the start message, sleeping 10 ms between rounds; after 10 seconds, or on interrupt,
     * it fails and lists what arrived.
     */
    private Message finished() {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            for (Message m : messages) {
                if (m.what != 0) return m;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        throw new AssertionError("no result " + messages);
    }

    @Test
    public void readmeExampleReportsStartAndResultWithTheFinalUri() {
        // README example, as written there
        List<String> seen = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // what: 0 started, 1 error (obj: the exception), 2 result (obj: the text); data "uri": the final URI
                seen.add(msg.what + " " + msg.getData().getString("uri") + " " + msg.obj);
            }
        };
        // /moved answers 302 with /hello: the start message carries the URI asked for, and the
        // result carries the URI reached after the redirect.
        new HttpRequestTask(handler).get(baseUrl + "/moved");

        long end = System.currentTimeMillis() + 10000;
        while (seen.size() < 2 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
        }
        // Each line of the body comes back ended by \n, so hello\r\nad becomes hello\nad\n, and
        // the echoes below end with \n too.
        assertEquals(List.of("0 " + baseUrl + "/moved null", "2 " + baseUrl + "/hello hello\nad\n"), seen);
    }

    @Test
    public void postPutAndDeleteSendTheirBodies() {
        List<NameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair("q", "pizza & pasta"));
        new HttpRequestTask(recorder).post(baseUrl + "/form", form);
        // Form encoding turns spaces into + and & into %26.
        assertEquals("POST q=pizza+%26+pasta\n", finished().obj);

        messages.clear();
        new HttpRequestTask(recorder).put(baseUrl + "/item", "{\"a\":1}");
        assertEquals("PUT {\"a\":1}\n", finished().obj);

        messages.clear();
        new HttpRequestTask(recorder).delete(baseUrl + "/item");
        // The server receives an empty body, so the echo is the method and a space.
        assertEquals("DELETE \n", finished().obj);
    }

    @Test
    public void imagesDecodeAndOtherStatusesAreErrors() {
        new HttpRequestTask(recorder).loadImage(baseUrl + "/image.png");
        Message image = finished();
        assertEquals(2, image.what);
        assertEquals(1, ((Bitmap) image.obj).getWidth());

        messages.clear();
        new HttpRequestTask(recorder).get(baseUrl + "/missing");
        Message error = finished();
        assertEquals(1, error.what);
        // The exception message is Not Found, not the echoed body that the 404 carried.
        assertEquals("Not Found", ((Exception) error.obj).getMessage());
        assertEquals(baseUrl + "/missing", error.getData().getString("uri"));
        // A failing request still reports its start first.
        assertTrue(messages.get(0).what == 0);
    }
}
