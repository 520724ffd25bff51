/*
 * Performs one HTTP GET, POST, PUT, DELETE or image download per task object and reports the
 * outcome to a Handler. A call such as get or post records the request type, the URL and the body
 * or form parameters, creates a redirect handler for that URL and adds the task to TaskQueue. run
 * then builds a fresh client, sends the request, and either reads the response as text or decodes
 * it as a bitmap. Each step is posted as a Message whose what is 0 for start, 1 for error and 2
 * for result. Every message carries the URI reached after any redirects in its "uri" bundle entry.
 */
package net.daum.adam.common;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class HttpRequestTask implements Runnable {

    public static final int METHOD_GET = 0;
    public static final int METHOD_POST = 1;
    public static final int METHOD_PUT = 2;

    /**
     * Ten seconds, used for both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * Internal request kinds kept in type; run picks the HTTP method and the response handling
     * from them, and TYPE_IMAGE sends a GET whose body is decoded as a bitmap.
     */
    private static final int TYPE_GET = 0;
    private static final int TYPE_POST = 1;
    private static final int TYPE_PUT = 2;
    private static final int TYPE_DELETE = 3;
    private static final int TYPE_IMAGE = 4;

    /**
     * Receives every start, error and result message, which are processed on the thread of this
     * handler's Looper.
     */
    private final Handler handler;

    private final String userAgent;

    /**
     * A new one is created by each start call so that messages can report where the request ended
     * up.
     */
    private UriRedirectHandler redirectHandler;

    private DefaultHttpClient client;

    private int type;

    private String url;

    /**
     * Sent only for PUT; POST uses params instead, and each start overload sets just one of the
     * two.
     */
    private String body;

    private List<NameValuePair> params;

    /**
     * new Handler() binds to the calling thread's Looper, so these constructors need a thread that
     * has one.
     */
    public HttpRequestTask() {
        this(new Handler(), null);
    }

    public HttpRequestTask(final Handler handler) {
        this(handler, null);
    }

    public HttpRequestTask(final String userAgent) {
        this(new Handler(), userAgent);
    }

    public HttpRequestTask(final Handler handler, final String userAgent) {
        this.handler = handler;
        this.userAgent = userAgent;
    }

    /**
     * Builds a client that follows redirects but rejects circular ones, does not send Expect:
     * 100-continue, and uses an 8192-byte socket buffer. With timeout 10000, both connecting and
     * waiting for data are limited to 10 seconds.
     */
    public static DefaultHttpClient createHttpClient(int timeout) {
        HttpParams params = new BasicHttpParams();
        {
            params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
            params.setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, false);
            HttpClientParams.setRedirecting(params, true);

            // a non-positive timeout leaves the defaults in place
            if (timeout > 0) {
                params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, timeout);
                params.setParameter(CoreConnectionPNames.SO_TIMEOUT, timeout);
                HttpConnectionParams.setConnectionTimeout(params, timeout);
                HttpConnectionParams.setSoTimeout(params, timeout);
            }
            HttpConnectionParams.setSocketBufferSize(params, 8192);
        }

        return new DefaultHttpClient(params);
    }

    public static DefaultHttpClient createDefaultHttpClient() {
        return createHttpClient(TIMEOUT_MS);
    }

    /**
     * Stores the request and enqueues the task; the fields are set before the add because run
     * reads them.
     */
    public void start(final int type, final String url, final String body) {
        this.type = type;
        this.url = url;
        this.body = body;
        this.redirectHandler = new UriRedirectHandler(url);
        TaskQueue.getInstance().add(this);
    }

    public void start(final int type, final String url, final List<NameValuePair> params) {
        this.type = type;
        this.url = url;
        this.params = params;
        this.redirectHandler = new UriRedirectHandler(url);
        TaskQueue.getInstance().add(this);
    }

    /**
     * These shortcuts map each public operation to its internal type; only post passes form
     * parameters and only put passes a body.
     */
    public void get(final String uri) {
        start(TYPE_GET, uri, (String) null);
    }

    public void post(final String uri, final List<NameValuePair> params) {
        start(TYPE_POST, uri, params);
    }

    public void put(final String uri, final String body) {
        start(TYPE_PUT, uri, body);
    }

    public void delete(final String uri) {
        start(TYPE_DELETE, uri, (String) null);
    }

    public void loadImage(final String uri) {
        start(TYPE_IMAGE, uri, (String) null);
    }

    /**
     * Builds a new client, sends the request that matches type, and hands a 200 response to the
     * text or image reader. Any other status, and any exception along the way, becomes a single
     * error message that carries the exception. Example: a 404 with reason Not Found throws
     * Exception("Not Found"), which notifyError posts as what 1.
     */
    @Override
    public void run() {
        client = createHttpClient(TIMEOUT_MS);
        // The custom redirect handler is what lets getUriString report the final location after
        // redirects.
        client.setRedirectHandler(redirectHandler);
        if (userAgent != null) {
            client.getParams().setParameter("User-Agent", userAgent);
        }

        // Sent before the request goes out, so its uri is still the URL given to start.
        notifyStart();

        try {
            HttpResponse response = null;

            if (type == TYPE_GET) {
                HttpGet get = new HttpGet(url);
                get.setHeader("User-Agent", userAgent);
                response = client.execute(get);
            } else if (type == TYPE_POST) {
                HttpPost post = new HttpPost(url);
                post.setHeader("User-Agent", userAgent);
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
                post.setEntity(entity);
                response = client.execute(post);
            } else if (type == TYPE_PUT) {
                HttpPut put = new HttpPut(url);
                put.setHeader("User-Agent", userAgent);
                StringEntity entity = new StringEntity(body);
                put.setEntity(entity);
                response = client.execute(put);
            } else if (type == TYPE_DELETE) {
                HttpDelete delete = new HttpDelete(url);
                delete.setHeader("User-Agent", userAgent);
                response = client.execute(delete);
            } else if (type == TYPE_IMAGE) {
                HttpGet get = new HttpGet(url);
                get.setHeader("User-Agent", userAgent);
                response = client.execute(get);
            }

            // Only status 200 counts as success, so codes such as 201 or 204 are reported as
            // errors.
            final int statusCode = response.getStatusLine().getStatusCode();
            final String reason = response.getStatusLine().getReasonPhrase();

            if (statusCode == HttpStatus.SC_OK) {
                if (type == TYPE_IMAGE) {
                    decodeImageEntity(response.getEntity());
                } else {
                    readTextEntity(response.getEntity());
                }
            } else {
                throw new Exception(reason);
            }
        } catch (Exception e) {
            notifyError(e);
        }

        // Runs after both success and a caught failure, once the result or error message has been
        // sent.
        TaskQueue.getInstance().remove(this);
    }

    /**
     * Reads the body line by line into one string and ends every line with '\n', so a body
     * "a\r\nb" becomes "a\nb\n". A read failure is posted as an error instead of a result.
     */
    public void readTextEntity(HttpEntity entity) throws IllegalStateException, IOException {
        final StringBuilder out = new StringBuilder();

        try {
            // InputStreamReader uses the platform default charset rather than one taken from the
            // response headers.
            BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));

            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line).append('\n');
            }
        } catch (Exception e) {
            notifyError(e);
            return;
        }

        notifyResult(out.toString());
    }

    /**
     * Buffers the whole entity in memory before decoding. BitmapFactory.decodeStream returns null
     * for data it cannot decode, and then a result message with a null object is sent instead of
     * an error.
     */
    private void decodeImageEntity(final HttpEntity httpEntity) throws IOException {
        try {
            notifyResult(BitmapFactory.decodeStream(new BufferedHttpEntity(httpEntity).getContent()));
        } catch (Exception e) {
            notifyError(e);
        }
    }

    /**
     * what 0 with no object; the bundle's uri tells the receiver which request began.
     */
    private void notifyStart() {
        Bundle data = new Bundle();
        data.putString("uri", redirectHandler.getUriString());

        Message message = Message.obtain(handler, 0);
        message.setData(data);
        handler.sendMessage(message);
    }

    /**
     * what 1, with the caught exception as the message object.
     */
    private void notifyError(Object data) {
        Bundle bundle = new Bundle();
        bundle.putString("uri", redirectHandler.getUriString());

        Message msg = Message.obtain(handler, 1, data);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * what 2; the object is a String for text requests and a Bitmap, possibly null, for image
     * requests.
     */
    private void notifyResult(Object data) {
        Bundle bundle = new Bundle();
        bundle.putString("uri", redirectHandler.getUriString());

        Message msg = Message.obtain(handler, 2, data);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Follows redirects as the default handler does, but keeps each new target, so location ends
     * at the last URI the client was sent to.
     */
    private static class UriRedirectHandler extends DefaultRedirectHandler {

        private URI location;

        UriRedirectHandler(final String uri) {
            try {
                location = new URI(uri);
            } catch (URISyntaxException e) {
                // location stays null
            }
        }

        @Override
        public URI getLocationURI(final HttpResponse response, final HttpContext context) throws ProtocolException {
            location = super.getLocationURI(response, context);
            return location;
        }

        String getUriString() {
            // Returns an empty string when the URL given to start could not be parsed and no
            // redirect has replaced it.
            return location != null ? location.toString() : "";
        }
    }
}
