// Stand-in for a device feature the JVM lacks: Android's HttpURLConnection sends PATCH (the app's
// journey and work-session updates use it), while the JDK's refuses it ("Invalid HTTP method").
// On a phone the system's connection is used, so the app never installs this: tests and runs on
// the JVM install it as the host's part.
package br.com.obrevex.copilot.standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * An "http" URL handler whose connections accept PATCH and send every request through the JDK's
 * HttpClient (HTTP/1.1). Only what CopilotApiClient uses is served: method, request properties,
 * output body, status, input/error stream and response headers.
 */
public final class HttpPatchStandIn {
    private static boolean installed;

    private HttpPatchStandIn() { }

    /** Installs the handler once per JVM; a second class loader's call finds it set and keeps it. */
    public static synchronized void install() {
        if (installed) return;
        installed = true;
        try {
            URL.setURLStreamHandlerFactory(protocol ->
                    "http".equals(protocol) ? new Handler() : null);
        } catch (Error alreadyInstalled) {
            // The JVM allows one factory; this stand-in's earlier install holds it.
        }
    }

    private static final class Handler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) {
            return new Connection(url);
        }
    }

    private static final class Connection extends HttpURLConnection {
        private static final HttpClient CLIENT = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1).build();
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();
        private HttpResponse<byte[]> response;

        Connection(URL url) {
            super(url);
        }

        @Override
        public void setRequestMethod(String method) throws ProtocolException {
            if ("PATCH".equals(method)) this.method = method;
            else super.setRequestMethod(method);
        }

        /**
         * Connect and disconnect do nothing; the request goes out on the first response read, and
         * getHeaderField by name, not overridden, gives null, unlike Android's connection.
         */
        @Override public void connect() { }
        @Override public void disconnect() { }
        @Override public boolean usingProxy() { return false; }
        @Override public OutputStream getOutputStream() { return body; }

        private HttpResponse<byte[]> response() throws IOException {
            if (response != null) return response;
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url.toString()))
                    .method(method, doOutput
                            ? HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())
                            : HttpRequest.BodyPublishers.noBody());
            // Only the read timeout is used, as a limit on the whole request; the connect timeout
            // is ignored, unlike Android's connection.
            if (getReadTimeout() > 0) request.timeout(Duration.ofMillis(getReadTimeout()));
            for (Map.Entry<String, List<String>> header : getRequestProperties().entrySet()) {
                for (String value : header.getValue()) request.header(header.getKey(), value);
            }
            try {
                response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new IOException(interrupted);
            }
            responseCode = response.statusCode();
            return response;
        }

        @Override
        public int getResponseCode() throws IOException {
            return response().statusCode();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            // A plain IOException here, where Android's connection throws FileNotFoundException.
            if (response().statusCode() >= 400) throw new IOException("HTTP " + responseCode);
            return new ByteArrayInputStream(response.body());
        }

        @Override
        public InputStream getErrorStream() {
            return response != null && response.statusCode() >= 400
                    ? new ByteArrayInputStream(response.body()) : null;
        }

        @Override
        public Map<String, List<String>> getHeaderFields() {
            try {
                return response().headers().map();
            } catch (IOException error) {
                return Collections.emptyMap();
            }
        }
    }
}
