/*
 * Gives HTTPS connections on older Android releases a custom socket factory that is built lazily
 * once and then shared by every later connection. configure does nothing on newer releases, and
 * turns any build failure into an IOException. The trust manager is the platform default one,
 * initialised over a key store that merges the system store with the bundled root certificate.
 * logIfSslFailure is the diagnostic side: it logs only TLS or certificate failures, with any URLs
 * in their messages cut down to scheme and host.
 */
package com.project.aio;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** On API 22 and below, enables TLS 1.2 and trusts the device trust anchors
 * together with the bundled ISRG Root X1. */
final class LegacyTlsCompat {
    private static final String TAG = "AIO_SSL";
    /**
     * Finds http or https URLs in exception text, stopping at whitespace, quotes or angle
     * brackets.
     */
    private static final Pattern URL_PATTERN = Pattern.compile(
            "(?i)https?://[^\\s\\\"'<>]+(?:\\?[^\\s\\\"'<>]*)?");
    /**
     * Volatile so the unlocked fast-path read in getLegacySocketFactory sees a fully built
     * factory.
     */
    private static volatile SSLSocketFactory legacySocketFactory;

    private LegacyTlsCompat() {}

    /**
     * Must run before the connection connects. Any setup failure, such as missing system trust
     * anchors, is rethrown as an IOException.
     */
    static void configure(HttpsURLConnection connection, Context context)
            throws IOException {
        // LOLLIPOP_MR1 is API 22, so API 23 and later keep the platform defaults.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) return;
        try {
            connection.setSSLSocketFactory(
                    getLegacySocketFactory(context.getApplicationContext()));
        } catch (Exception e) {
            throw new IOException("legacy TLS configuration failed", e);
        }
    }

    /**
     * Walks the cause chain to the first SSLException or CertificateException. Other failures,
     * such as plain timeouts, log nothing.
     */
    static void logIfSslFailure(String stage, URL url, Throwable error) {
        Throwable ssl = null;
        for (Throwable current = error; current != null; current = current.getCause()) {
            if (current instanceof SSLException
                    || current instanceof CertificateException) {
                ssl = current;
                break;
            }
        }
        if (ssl == null) return;
        Throwable root = ssl;
        while (root.getCause() != null && root.getCause() != root) root = root.getCause();
        // Logs the host only, never the full URL, and passes both messages through safeMessage.
        Log.e(TAG, "HTTPS failure stage=" + stage
                + " host=" + (url == null ? "<unknown>" : url.getHost())
                + " exception=" + ssl.getClass().getSimpleName()
                + " message=" + safeMessage(ssl.getMessage())
                + " rootCause=" + root.getClass().getSimpleName()
                + " rootMessage=" + safeMessage(root.getMessage()));
    }

    /**
     * Double-checked locking: the common path reads the volatile field without a lock, and the
     * first caller builds the factory under the class lock. If building throws, the field stays
     * null and the next call tries again.
     */
    private static SSLSocketFactory getLegacySocketFactory(Context context)
            throws Exception {
        SSLSocketFactory factory = legacySocketFactory;
        if (factory != null) return factory;
        synchronized (LegacyTlsCompat.class) {
            if (legacySocketFactory == null) {
                X509TrustManager trustManager = mergedTrustManager(context);
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[] { trustManager },
                        new SecureRandom());
                legacySocketFactory =
                        new Tls12SocketFactory(sslContext.getSocketFactory());
            }
            return legacySocketFactory;
        }
    }

    /**
     * Copies every X.509 entry of AndroidCAStore into a fresh key store under "system-" aliases,
     * then adds the bundled certificate. Fails when no system certificate was copied, so the
     * bundled root is never the only anchor.
     */
    private static X509TrustManager mergedTrustManager(Context context) throws Exception {
        KeyStore systemKeyStore = KeyStore.getInstance("AndroidCAStore");
        systemKeyStore.load(null, null);

        KeyStore combined = KeyStore.getInstance(KeyStore.getDefaultType());
        combined.load(null, null);
        int systemCount = 0;
        Enumeration<String> aliases = systemKeyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            Certificate certificate = systemKeyStore.getCertificate(alias);
            if (certificate instanceof X509Certificate) {
                combined.setCertificateEntry("system-" + alias, certificate);
                systemCount++;
            }
        }
        if (systemCount == 0) {
            throw new CertificateException("system trust anchors unavailable");
        }

        Certificate bundledCertificate;
        try (InputStream in = context.getResources().openRawResource(R.raw.isrgrootx1)) {
            bundledCertificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        // getBasicConstraints returns -1 for a non-CA certificate, so only a CA certificate is
        // accepted as an anchor.
        if (!(bundledCertificate instanceof X509Certificate)
                || ((X509Certificate) bundledCertificate).getBasicConstraints() < 0) {
            throw new CertificateException("bundled certificate is not a CA");
        }
        combined.setCertificateEntry("isrg-root-x1", bundledCertificate);

        TrustManagerFactory tmf =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(combined);
        for (TrustManager trustManager : tmf.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        throw new CertificateException("bundled X.509 trust manager unavailable");
    }

    /**
     * Replaces each URL in the message with just its scheme and host, dropping path and query. A
     * match that URL cannot parse becomes <url-redacted>. quoteReplacement keeps a $ or backslash
     * in the replacement from being read as a group reference.
     */
    private static String safeMessage(String message) {
        if (message == null) return "<none>";
        Matcher matcher = URL_PATTERN.matcher(message);
        StringBuffer safe = new StringBuffer();
        while (matcher.find()) {
            String replacement = "<url-redacted>";
            try {
                URL url = new URL(matcher.group());
                replacement = url.getProtocol() + "://" + url.getHost();
            } catch (Exception ignored) {
            }
            matcher.appendReplacement(safe, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(safe);
        return safe.toString();
    }

    /**
     * Wraps the platform factory and passes every socket it creates through enableTls12; cipher
     * suite queries go straight to the delegate.
     */
    private static final class Tls12SocketFactory extends SSLSocketFactory {
        private final SSLSocketFactory delegate;

        Tls12SocketFactory(SSLSocketFactory delegate) {
            this.delegate = delegate;
        }

        @Override public String[] getDefaultCipherSuites() {
            return delegate.getDefaultCipherSuites();
        }

        @Override public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }

        /**
         * Covers the unconnected-socket overload as well, so protocols are set whichever overload
         * a connection uses.
         */
        @Override public Socket createSocket() throws IOException {
            return enableTls12(delegate.createSocket());
        }

        @Override public Socket createSocket(Socket socket, String host, int port,
                boolean autoClose) throws IOException {
            return enableTls12(delegate.createSocket(socket, host, port, autoClose));
        }

        @Override public Socket createSocket(String host, int port) throws IOException {
            return enableTls12(delegate.createSocket(host, port));
        }

        @Override public Socket createSocket(String host, int port, InetAddress localHost,
                int localPort) throws IOException {
            return enableTls12(delegate.createSocket(host, port, localHost, localPort));
        }

        @Override public Socket createSocket(InetAddress host, int port) throws IOException {
            return enableTls12(delegate.createSocket(host, port));
        }

        @Override public Socket createSocket(InetAddress address, int port,
                InetAddress localAddress, int localPort) throws IOException {
            return enableTls12(delegate.createSocket(address, port, localAddress, localPort));
        }

        /**
         * Adds TLSv1.2 to the protocols already enabled instead of replacing them, keeping their
         * order. Non-SSL sockets, and sockets that do not list TLSv1.2 as supported, are returned
         * unchanged.
         */
        private Socket enableTls12(Socket socket) {
            if (socket instanceof SSLSocket) {
                SSLSocket sslSocket = (SSLSocket) socket;
                boolean supported = false;
                for (String protocol : sslSocket.getSupportedProtocols()) {
                    if ("TLSv1.2".equals(protocol)) {
                        supported = true;
                        break;
                    }
                }
                if (supported) {
                    Set<String> enabled =
                            new LinkedHashSet<>(Arrays.asList(sslSocket.getEnabledProtocols()));
                    enabled.add("TLSv1.2");
                    sslSocket.setEnabledProtocols(
                            enabled.toArray(new String[0]));
                }
            }
            return socket;
        }
    }
}
