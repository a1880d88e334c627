/*
 * Serves one HTTPS GET endpoint from the test key store and checks both sides of the handshake. A
 * client that trusts the key store's certificate gets the response over TLSv1.2 with an ECDSA
 * suite. A client using the default trust store fails the handshake.
 */
package com.ca.codesv.protocols.ssl;

import static com.ca.codesv.protocols.http.fluent.HttpFluentInterface.forGet;
import static com.ca.codesv.protocols.http.fluent.HttpFluentInterface.okMessage;
import static com.ca.codesv.protocols.http.fluent.HttpFluentInterface.withSecureProtocol;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ca.codesv.engine.junit4.VirtualServerRule;

import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * An HTTPS endpoint answered with the certificate of the test's key store
 * (ssl/ssl-test.p12, an EC key for ssl.test, password changeit).
 */
public class HttpsTest {

    /**
     * The same PKCS12 file supplies the server's key and the client's trust material in
     * trustingClientGetsResponse.
     */
    private static final String KEYSTORE = "ssl/ssl-test.p12";

    @Rule
    public VirtualServerRule vs = new VirtualServerRule();

    /**
     * Runs before each test, so the endpoint is registered on the server of the rule active for
     * that test.
     */
    @Before
    public void virtualizeSecureEndpoint() {
        // Pins the server to TLSv1.2. The keystore password opens the file, and the key password
        // opens the private key.
        forGet("https://ssl.test/items")
                .usingHttps(withSecureProtocol("TLSv1.2").keystorePath(KEYSTORE)
                        .keystorePassword("changeit").keyPassword("changeit"))
                .doReturn(okMessage().withStringBody("secure items"));
    }

    @Test
    public void trustingClientGetsResponse() throws Exception {
        // Loading the server's own key store as a trust store makes its certificate trusted by the
        // client.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(KEYSTORE)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        // The key managers are null, so the client presents no certificate of its own.
        context.init(null, trust.getTrustManagers(), null);

        HttpsURLConnection connection = open(context);
        assertEquals(200, connection.getResponseCode());
        // TLSv1.2 is negotiated, though the client would take TLSv1.3 (whose suites are TLS_AES_...)
        assertTrue(connection.getCipherSuite().startsWith("TLS_ECDHE_ECDSA_"));
        assertEquals("secure items", new String(connection.getInputStream().readAllBytes(), UTF_8));
    }

    @Test
    public void untrustingClientFailsHandshake() throws Exception {
        // The default SSL context does not trust the test certificate, so getResponseCode fails
        // during the handshake.
        HttpsURLConnection connection = open(SSLContext.getDefault());
        assertThrows(SSLHandshakeException.class, connection::getResponseCode);
    }

    /**
     * Sets the socket factory on this connection only, so the two tests use different trust. The
     * 5000 ms timeouts bound how long a stalled connect or read can block a test.
     */
    private static HttpsURLConnection open(SSLContext context) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://ssl.test/items").openConnection();
        connection.setSSLSocketFactory(context.getSocketFactory());
        // Timeouts are in milliseconds: 5000 means five seconds each for connect and read.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        return connection;
    }
}
