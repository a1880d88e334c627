/*
 * Runs the README example exactly as written: the rule starts a virtual server for the test, one
 * GET transaction is declared, and a plain HttpURLConnection call must get that declared status
 * and JSON body back.
 */
package com.ca.codesv.example;

import static com.ca.codesv.protocols.http.fluent.HttpFluentInterface.forGet;
import static com.ca.codesv.protocols.http.fluent.HttpFluentInterface.okMessage;
import static org.junit.Assert.assertEquals;

import com.ca.codesv.engine.junit4.VirtualServerRule;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;

/**
 * The example of README.md, run as it stands there.
 */
public class ReadmeExampleTest {

    /**
     * The rule brings the virtual server up before the test method runs and takes it down
     * afterwards, so the declaration below only lives for this test.
     */
    @Rule
    public VirtualServerRule vs = new VirtualServerRule();

    @Test
    public void servesDeclaredItems() throws Exception {
        forGet("http://shop.test:8080/items")
                .doReturn(okMessage().withJsonBody("{\"items\":[\"book\"]}"));

        // The virtual host takes the same URL as the declaration; any other path would not match
        // this transaction.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://shop.test:8080/items").openConnection();
        try (InputStream body = connection.getInputStream()) {
            assertEquals(200, connection.getResponseCode());
            // readAllBytes reads until the declared body ends, so the comparison covers the whole
            // response.
            assertEquals("{\"items\":[\"book\"]}", new String(body.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
