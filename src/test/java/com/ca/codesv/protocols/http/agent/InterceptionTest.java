/*
 * Checks that socket connections to a declared virtual host and port are routed to the virtual
 * service, while other addresses still reach the real network. SocketRouter.INSTANCE is a
 * singleton shared by all tests; a telemetry callback set on it records each routed host:port, and
 * removeTelemetry clears it after every test. The tests cover HttpURLConnection, the Apache client
 * with keep-alive, raw Socket and AgentEndpoint writes, and a real loopback server. They also
 * check large and multi-valued responses, a host that disappears when its rule ends, and writer
 * threads that must not remain after connections close. readUntil bounds raw reads with a timeout
 * because virtual sockets ignore read timeouts.
 */
package com.ca.codesv.protocols.http.agent;

import static com.ca.codesv.protocols.http.fluent.HttpFluentInterface.forGet;
import static com.ca.codesv.protocols.http.fluent.HttpFluentInterface.forPost;
import static com.ca.codesv.protocols.http.fluent.HttpFluentInterface.okMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ca.codesv.engine.junit4.VirtualServerRule;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

/**
 * The JVM's own sockets to a declared host and port reach the virtual service, the others
 * the real network.
 */
public class InterceptionTest {

    /**
     * Picked once per class from a port the OS reports free on loopback. Nothing listens on it
     * afterwards, so a connection that is not routed to a virtual host fails.
     */
    private static final int PORT = freePort();
    private static final String ITEMS = "http://agent.test:" + PORT + "/items";

    @Rule
    public VirtualServerRule vs = new VirtualServerRule();

    /**
     * Thread-safe list that the telemetry callback appends "host:port" to, once per routed
     * connection.
     */
    private final List<String> connects = new CopyOnWriteArrayList<>();

    @After
    public void removeTelemetry() {
        // The router is shared, so a callback left in place would keep appending to an earlier
        // test's list.
        SocketRouter.INSTANCE.setTelemetry(null);
    }

    @Test
    public void httpUrlConnectionGetsDeclaredResponse() throws Exception {
        SocketRouter.INSTANCE.setTelemetry((host, port) -> connects.add(host + ":" + port));
        forGet(ITEMS).doReturn(okMessage().withHeader("X-Shop", "agent").withJsonBody("{\"items\":[1]}"));

        HttpURLConnection connection = (HttpURLConnection) new URL(ITEMS).openConnection();
        assertEquals(200, connection.getResponseCode());
        assertEquals("agent", connection.getHeaderField("X-Shop"));
        assertEquals("{\"items\":[1]}", read(connection.getInputStream()));
        // Exactly one routed connect is recorded for one request.
        assertEquals(List.of("agent.test:" + PORT), connects);
    }

    @Test
    public void apacheClientSendsTwoRequestsOnOneConnection() throws Exception {
        SocketRouter.INSTANCE.setTelemetry((host, port) -> connects.add(host + ":" + port));
        forGet(ITEMS).doReturn(okMessage().withStringBody("kept alive"));

        try (CloseableHttpClient client = HttpClients.createDefault()) {
            for (int i = 0; i < 2; i++) {
                try (CloseableHttpResponse response = client.execute(new HttpGet(ITEMS))) {
                    assertEquals(200, response.getStatusLine().getStatusCode());
                    assertEquals("kept alive", EntityUtils.toString(response.getEntity()));
                }
            }
        }
        // Two requests but one recorded connect: the client reuses the kept-alive virtual
        // connection for the second request.
        assertEquals(List.of("agent.test:" + PORT), connects);
    }

    @Test
    public void secondVirtualHostAndRealLoopbackServerAnswerSeparately() throws Exception {
        // Port 0 lets the OS pick a free loopback port; the second argument 0 asks for the default
        // backlog.
        HttpServer real = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        real.createContext("/items", exchange -> {
            byte[] body = "real".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        real.start();
        try {
            // A different host on the next port, to check that two virtual hosts are kept apart.
            String other = "http://agent2.test:" + (PORT + 1) + "/items";
            forGet(ITEMS).doReturn(okMessage().withStringBody("first"));
            forGet(other).doReturn(okMessage().withStringBody("second"));

            assertEquals("first", read(new URL(ITEMS).openStream()));
            assertEquals("second", read(new URL(other).openStream()));
            assertEquals("real", read(new URL("http://127.0.0.1:" + real.getAddress().getPort() + "/items").openStream()));
            try (CloseableHttpClient client = HttpClients.createDefault()) {
                assertEquals("real", EntityUtils.toString(client.execute(
                        new HttpGet("http://localhost:" + real.getAddress().getPort() + "/items")).getEntity()));
            }
        } finally {
            // Stops the real server even when an assertion above fails.
            real.stop(0);
        }
    }

    @Test
    public void hostNoLongerAnswersAfterTheRule() throws Throwable {
        // A separate rule inside the test, so its end can be observed while the class rule vs is
        // still active.
        VirtualServerRule other = new VirtualServerRule();
        String url = "http://agent3.test:" + PORT + "/items";
        other.apply(new Statement() {
            @Override
            public void evaluate() throws Throwable {
                forGet(url).doReturn(okMessage().withStringBody("during"));
                assertEquals("during", read(new URL(url).openStream()));
            }
        }, Description.EMPTY).evaluate();

        try {
            // Once the rule has ended, the host must no longer be routed. The connection fails
            // either because the name does not resolve or because nothing listens on the port.
            read(new URL(url).openStream());
            fail("The virtual host still answers after its rule ended.");
        } catch (ConnectException | UnknownHostException expected) {
            // the kept-alive connection ended with the rule; nothing listens on the real port
        }
    }

    @Test
    public void responseHeadersAndLargeBodyArriveWhole() throws Exception {
        // A 40000-character body, to check that a large response arrives whole.
        String body = "x".repeat(40000);
        forGet(ITEMS).doReturn(okMessage().withHeader("Set-Cookie", "a=1", "b=2").withStringBody(body));

        HttpURLConnection connection = (HttpURLConnection) new URL(ITEMS).openConnection();
        // The header carries two values; comparing as sets ignores their order.
        assertEquals(Set.of("a=1", "b=2"), new HashSet<>(connection.getHeaderFields().get("Set-Cookie")));
        assertEquals(body.length(), read(connection.getInputStream()).length());
    }

    @Test
    public void requestWrittenAsWholeArraysIsAnswered() throws Exception {
        forPost(ITEMS).doReturn(okMessage().withStringBody("posted"));

        // Connects through the router directly, without a Socket, and writes raw HTTP to the
        // endpoint.
        AgentEndpoint endpoint = SocketRouter.INSTANCE.connect("agent.test", PORT);
        // Headers and body go out as separate whole-array writes 200 ms apart. Content-Length 4
        // matches the length of "body", so the server must wait for the second write before
        // answering.
        endpoint.getOutputStream().write(("POST /items HTTP/1.1\r\nHost: agent.test\r\nContent-Type: text/plain\r\n"
                + "Content-Length: 4\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        Thread.sleep(200);
        endpoint.getOutputStream().write("body".getBytes(StandardCharsets.US_ASCII));
        assertTrue(readUntil(endpoint.getInputStream(), "posted").startsWith("HTTP/1.1 200"));
        // Closing the output stream ends the virtual connection.
        endpoint.getOutputStream().close();
    }

    @Test
    public void closedConnectionsGetWholeResponseAndLeaveNoWriterThread() throws Exception {
        String body = "x".repeat(50000);
        forGet(ITEMS).doReturn(okMessage().withStringBody(body));
        // Baseline count of writer threads, so the final check is relative to threads that already
        // existed.
        long before = writerThreads();
        try (Socket socket = new Socket("agent.test", PORT)) {
            socket.getOutputStream().write("GET /items HTTP/1.1\r\nHost: agent.test\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            // Waits for the chunked-body terminator, meaning the whole response has arrived,
            // before try-with-resources closes the socket.
            readUntil(socket.getInputStream(), "\r\n0\r\n\r\n");
        }
        HttpURLConnection closing = (HttpURLConnection) new URL(ITEMS).openConnection();
        // The second connection asks the server to close after the response, the other way a
        // connection can end.
        closing.setRequestProperty("Connection", "close");
        assertEquals(body.length(), read(closing.getInputStream()).length());
        // Polls up to 50 times at 100 ms, about five seconds, for the writer threads to go back to
        // the baseline.
        for (int wait = 0; wait < 50 && writerThreads() > before; wait++) {
            Thread.sleep(100);
        }
        assertTrue(writerThreads() <= before);
    }

    private static long writerThreads() {
        // Counts live threads by their exact name.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("Writing-to-output-stream")).count();
    }

    /**
     * Reads until the text ends with the given end; virtual sockets ignore read timeouts, so a
     * response that never comes fails here after five seconds.
     */
    private static String readUntil(InputStream in, String end) throws Exception {
        // Reads on a pool thread so that get can give up after five seconds with a
        // TimeoutException instead of blocking forever.
        return CompletableFuture.supplyAsync(() -> {
            StringBuilder text = new StringBuilder();
            try {
                int c;
                // Searches only the tail that could hold the end text. For example, with a
                // 5-character end and 100 characters read, the search starts at 95. Reading stops
                // at the end text or at end of stream (-1). Each byte is cast to char, which holds
                // for ASCII.
                while (text.indexOf(end, Math.max(0, text.length() - end.length())) < 0 && (c = in.read()) >= 0) {
                    text.append((char) c);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return text.toString();
        }).get(5, TimeUnit.SECONDS);
    }

    private static String read(InputStream in) throws IOException {
        // Closes the stream once it has been read whole.
        try (InputStream body = in) {
            return new String(body.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static int freePort() {
        // Port 0 lets the OS choose; the socket is closed on return, so the port is free but not
        // reserved.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
