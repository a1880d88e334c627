/*
 * Round-trips HTTP message files through FileParser with the request and response parsers. A
 * parsed request file exposes its method, URI and headers as metadata, and writing it out and
 * reading it back gives equal metadata and body bytes. Further tests cover a binary response body,
 * a body with no headers, a failed write, a body file served in the charset its properties name,
 * and request matching against the body and a header taken from a message file.
 */
package com.ca.codesv.protocols.http.parsers;

import static com.ca.codesv.protocols.http.fluent.HttpFluentInterface.forGet;
import static com.ca.codesv.protocols.http.fluent.HttpFluentInterface.forPost;
import static com.ca.codesv.protocols.http.fluent.HttpFluentInterface.okMessage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ca.codesv.engine.junit4.VirtualServerRule;
import com.ca.codesv.protocols.http.HttpRawBody;
import com.ca.codesv.protocols.http.exception.MessageParsingException;
import com.ca.codesv.sdk.RawRequest;
import com.ca.codesv.sdk.RawResponse;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Message files: parsing and generating, withBodyFile, matchesBodyFromFile and
 * matchesHeaderFromFile.
 */
public class MessageFileTest {

    /**
     * The same message file is the parse source here and the match source in
     * requestMatchesBodyAndHeaderOfARequestFile.
     */
    private static final String REQUEST_FILE = "parsers/messages/order-req.txt";

    @Rule
    public VirtualServerRule vs = new VirtualServerRule();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void requestFileParsesWithItsMetadataAndIsWrittenBackTheSame() throws Exception {
        // The request line is split into HTTP_METHOD and HTTP_URI metadata, and each header
        // becomes a metadata entry.
        RawRequest request = new FileParser<RawRequest>().parseFile(REQUEST_FILE, new HttpRequestParser());

        ListMultimap<String, String> meta = request.getMeta();
        assertEquals(Collections.singletonList("POST"), meta.get("HTTP_METHOD"));
        assertEquals(Collections.singletonList("/orders?id=7"), meta.get("HTTP_URI"));
        assertEquals(Collections.singletonList("application/json; charset=UTF-8"), meta.get("Content-Type"));
        assertEquals(Collections.singletonList("shop"), meta.get("X-Tenant"));
        assertEquals(Collections.singletonList("yes"), meta.get("X-Global"));
        // The "a: b" inside the body stays in the body and is not read as a header.
        assertEquals("{\"item\": \"pen\", \"note\": \"a: b\"}",
                new String(request.getRawBody().getPayload(), StandardCharsets.UTF_8));

        // The copy goes into the temporary folder, so each run writes to a fresh place.
        String copy = folder.getRoot().getPath() + "/copy.txt";
        new FileParser<RawRequest>().generateFile(copy, request, new HttpRequestParser(), "UTF-8");
        RawRequest back = new FileParser<RawRequest>().parseFile(copy, new HttpRequestParser());
        // The metadata written out and parsed back equals the original, which shows that
        // generateFile keeps every entry.
        assertEquals(meta, back.getMeta());
        assertArrayEquals(request.getRawBody().getPayload(), back.getRawBody().getPayload());
    }

    @Test
    public void responseIsWrittenAndParsedBackTheSame() throws Exception {
        ListMultimap<String, String> meta = ArrayListMultimap.create();
        // Two values under Set-Cookie check that a repeated header survives in order through
        // writing and parsing.
        meta.put("Status", "201");
        meta.put("Set-Cookie", "a=1");
        meta.put("Set-Cookie", "b=2");
        // Binary body whose bytes look like a blank line and a header.
        byte[] body = {'\n', '\n', 'X', ':', ' ', 'y', (byte) 0xE9, 0};
        RawResponse response = new RawResponse();
        response.setMeta(meta);
        HttpRawBody rawBody = new HttpRawBody();
        rawBody.setPayload(body);
        response.setRawBody(rawBody);

        String file = folder.getRoot().getPath() + "/created.txt";
        // The status line is built from the Status metadata, so 201 comes out as "HTTP/1.1 201
        // Created". The file is read as ISO-8859-1 so that every byte maps to one char.
        new FileParser<RawResponse>().generateFile(file, response, new HttpResponseParser(), "UTF-8");
        assertTrue(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.ISO_8859_1)
                .startsWith("HTTP/1.1 201 Created\n"));

        RawResponse back = new FileParser<RawResponse>().parseFile(file, new HttpResponseParser());
        assertEquals(meta, back.getMeta());
        // The bytes 0xE9 and 0, and the blank-line look-alike, come back unchanged, so body
        // splitting does not act on bytes inside the body.
        assertArrayEquals(body, back.getRawBody().getPayload());
    }

    @Test
    public void bodyRightAfterTheFirstLineIsParsed() throws Exception {
        File file = folder.newFile("body.txt");
        // The file has no header lines and no blank line between the request line and the body.
        Files.write(file.toPath(), "POST /orders HTTP/1.1\nplain body".getBytes(StandardCharsets.UTF_8));

        RawRequest request = new FileParser<RawRequest>().parseFile(file.getPath(), new HttpRequestParser());
        // The text is trimmed so that only the body words are compared.
        assertEquals("plain body", new String(request.getRawBody().getPayload(), StandardCharsets.UTF_8).trim());
    }

    @Test
    public void failedWriteReachesTheCaller() throws Exception {
        RawRequest request = new FileParser<RawRequest>().parseFile(REQUEST_FILE, new HttpRequestParser());
        // The "missing" directory is never created, so opening the output file fails.
        String file = folder.getRoot().getPath() + "/missing/copy.txt";

        // The write failure reaches the caller as MessageParsingException.
        assertThrows(MessageParsingException.class,
                () -> new FileParser<RawRequest>().generateFile(file, request, new HttpRequestParser(), "UTF-8"));
    }

    @Test
    public void bodyFileIsServedInTheCharsetOfItsProperties() throws Exception {
        // The .properties beside parsers/json/item.json names ISO-8859-1 for its "é" byte.
        forGet("http://parsers.test:8093/item").doReturn(okMessage().withBodyFile("parsers/json/item.json"));

        // The served bytes come from the file, and the charset comes from its properties.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://parsers.test:8093/item").openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            // The response is decoded as ISO-8859-1, the charset the properties name, so "é" reads
            // back correctly.
            assertEquals("{\"name\":\"café\"}", new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
        }
    }

    @Test
    public void requestMatchesBodyAndHeaderOfARequestFile() throws Exception {
        String url = "http://parsers.test:8094/orders";
        // Both conditions come from REQUEST_FILE: the body must equal its body, and X-Trace must
        // equal its X-Trace value. As the posts below show, "abc" matches that value and "other"
        // does not.
        forPost(url).matchesBodyFromFile(REQUEST_FILE).matchesHeaderFromFile(REQUEST_FILE, "X-Trace")
                .doReturn(okMessage().withStringBody("as in file"));

        String body = "{\"item\": \"pen\", \"note\": \"a: b\"}";
        assertEquals(200, post(url, body, "abc"));
        // Same body, but a different X-Trace value, so the header condition fails.
        assertEquals(404, post(url, body, "other"));
        // A single trailing space makes the body differ, so the body comparison is exact.
        assertEquals(404, post(url, body + " ", "abc"));
    }

    /**
     * Returns only the status code, which is enough for the match or miss checks.
     */
    private static int post(String url, String body, String trace) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("X-Trace", trace);
        // Without a Content-Type the client sends a form type, whose body the server reads as parameters.
        connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return connection.getResponseCode();
    }
}
