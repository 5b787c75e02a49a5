/*
 * Lets tests answer the app's HTTPS requests to catalog.example from a local plain-HTTP server.
 * The constructor starts the server, installs a JVM-wide URL handler once and makes this instance
 * the target, so the handler sends each catalog.example request to whichever instance was built
 * last. serve registers canned responses and records hit paths, and close detaches the instance.
 * waitFor lets Robolectric's main looper run until a test condition holds.
 */
package com.project.aio;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

/**
 * A server on 127.0.0.1 that a test starts itself. While it runs, https://catalog.example/... is
 * answered by it (catalog.example is not reachable here), without changing the app's code.
 */
final class TestServer implements AutoCloseable {
  /**
   * Read by the handler without a lock, so it is volatile; null after close, which makes
   * catalog.example requests fail.
   */
  private static volatile TestServer current;
  private static boolean mapped;
  final List<String> requests = new CopyOnWriteArrayList<>();
  private final HttpServer server;

  TestServer() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.start();
    synchronized (TestServer.class) {
      // The JVM accepts a stream handler factory only once, so later instances skip this and only
      // replace current.
      if (!mapped) URL.setURLStreamHandlerFactory(TestServer::handler);
      mapped = true;
      current = this;
    }
    // FileProvider keeps its paths per process, but each test has a files directory of its own.
    Field cache = FileProvider.class.getDeclaredField("sCache");
    // The field is private and static, so it is read with a null instance after opening access.
    cache.setAccessible(true);
    ((Map<?, ?>) cache.get(null)).clear();
  }

  /** Serves body under path with the given status and headers (name, value, ...). */
  TestServer serve(String path, int status, byte[] body, String... headers) {
    // HttpServer matches contexts by path prefix, so a context for /a also answers /a/b unless a
    // longer context exists.
    server.createContext(path, exchange -> {
      // Only the path is recorded; the query string is dropped.
      requests.add(exchange.getRequestURI().getPath());
      // Headers come in name, value pairs, so an odd count fails with an index error when the
      // request arrives.
      for (int i = 0; i < headers.length; i += 2) {
        exchange.getResponseHeaders().set(headers[i], headers[i + 1]);
      }
      // A length of -1 means no body is sent; 0 would ask for a chunked body instead.
      exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    return this;
  }

  /**
   * The port is the one the system picked for the zero port given at creation.
   */
  String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  @Override
  public void close() {
    current = null;
    server.stop(0);
  }

  /** Runs the main looper until the condition holds, for at most ten seconds. */
  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // 500 rounds of 20 ms sleep give the ten seconds, not counting the time spent idling.
    for (int i = 0; i < 500; i++) {
      // Running the pending main-looper tasks lets callbacks posted there take effect before the
      // check.
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      Thread.sleep(20);
    }
    throw new AssertionError("timed out");
  }

  private static URLStreamHandler handler(String protocol) {
    // Null leaves every other protocol, such as plain http, to the JVM's own handlers.
    if (!"https".equals(protocol)) return null;
    return new URLStreamHandler() {
      @Override
      protected URLConnection openConnection(URL url) throws IOException {
        TestServer server = current;
        if (!"catalog.example".equals(url.getHost()) || server == null) {
          throw new IOException("no route to " + url.getHost() + " in tests");
        }
        return new Mapped(url, (HttpURLConnection) new URL(server.url(url.getFile()))
            .openConnection());
      }
    };
  }

  /** An HTTPS connection to catalog.example that the local server answers in plain HTTP. */
  private static final class Mapped extends HttpsURLConnection {
    private final HttpURLConnection delegate;

    Mapped(URL url, HttpURLConnection delegate) {
      super(url);
      this.delegate = delegate;
    }

    @Override public void setInstanceFollowRedirects(boolean follow) {
      delegate.setInstanceFollowRedirects(follow);
    }
    @Override public void setConnectTimeout(int timeout) { delegate.setConnectTimeout(timeout); }
    @Override public void setReadTimeout(int timeout) { delegate.setReadTimeout(timeout); }
    @Override public void setRequestProperty(String key, String value) {
      delegate.setRequestProperty(key, value);
    }
    @Override public void connect() throws IOException { delegate.connect(); }
    @Override public int getResponseCode() throws IOException { return delegate.getResponseCode(); }
    @Override public String getHeaderField(String name) { return delegate.getHeaderField(name); }
    @Override public InputStream getInputStream() throws IOException {
      return delegate.getInputStream();
    }
    @Override public void disconnect() { delegate.disconnect(); }
    /**
     * No TLS takes place, so there is no cipher suite or certificate to report.
     */
    @Override public boolean usingProxy() { return false; }
    @Override public String getCipherSuite() { return null; }
    @Override public Certificate[] getLocalCertificates() { return null; }
    @Override public Certificate[] getServerCertificates() { return null; }
  }
}
