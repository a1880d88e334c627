/*
 * Checks that setting the codesv.export system property to a folder makes the virtual HTTP service
 * leave a request file and a response file for each served call. The test registers a POST service
 * that answers "stored", sets the property only around two real HTTP calls, restores it, and then
 * reads the files it expects, numbered in call order.
 */
package com.ca.codesv.protocols.transaction.cloud;

import static com.ca.codesv.protocols.http.fluent.HttpFluentInterface.forPost;
import static com.ca.codesv.protocols.http.fluent.HttpFluentInterface.okMessage;
import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import com.ca.codesv.engine.junit4.VirtualServerRule;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;

/**
 * Request/response pair export to files with -Dcodesv.export.
 */
public class RrPairsExportTest {

    @Rule
    public VirtualServerRule vs = new VirtualServerRule();

    @Test
    public void servedRequestsLeaveNumberedPairFiles() throws Exception {
        Path root = Files.createTempDirectory("cloud-pairs");
        // The test does not create the export folder, so the assertions also expect the export to
        // create it; deleting root at the end removes both.
        Path dir = root.resolve("export");
        forPost("http://cloud.test:8081/pairs/orders").doReturn(okMessage().withStringBody("stored"));
        // setProperty returns the earlier value (or null), which is kept so the finally block can
        // restore this JVM-wide setting for later tests.
        String previous = System.setProperty("codesv.export", dir.toString());
        try {
            assertEquals("stored", post("http://cloud.test:8081/pairs/orders", "first order"));
            assertEquals("stored", post("http://cloud.test:8081/pairs/orders", "second order"));
        } finally {
            // The property has to be cleared here because setProperty throws on a null value.
            if (previous == null) {
                System.clearProperty("codesv.export");
            } else {
                System.setProperty("codesv.export", previous);
            }
        }

        // The expected name is built from the method and the path, so POST /pairs/orders gives
        // post_pairs_orders, followed by the zero-based order of the call and then req or rsp0.
        String request = read(dir.resolve("post_pairs_orders-0-req.txt"));
        assertThat(request, containsString("POST /pairs/orders"));
        assertThat(request, containsString("first order"));
        assertThat(read(dir.resolve("post_pairs_orders-0-rsp0.txt")), containsString("stored"));
        assertThat(read(dir.resolve("post_pairs_orders-1-req.txt")), containsString("second order"));
        assertThat(read(dir.resolve("post_pairs_orders-1-rsp0.txt")), containsString("stored"));
        FileUtils.deleteDirectory(root.toFile());
    }

    private static String read(Path file) throws Exception {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    private static String post(String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // No method is set: after setDoOutput(true), writing the body makes HttpURLConnection send
        // a POST, and getInputStream throws on an error status, which fails the test.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/plain");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
