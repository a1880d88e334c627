/*
 * Checks that transactions declared while export is on are written to DSL files and that replaying
 * those files in a new virtual server rule gives the same answers. The first test runs one rule
 * that turns on export, declares three POST transactions in defineTransactions and checks them
 * through assertAnswers. It then lists the exported files, runs a second rule that feeds each file
 * to the invoker, and repeats the same checks. The second test checks that a null inside a
 * matcher's expected list survives export. The transaction store is a shared singleton, so it is
 * cleared after every test.
 */
package com.ca.codesv.example;

import static com.ca.codesv.protocols.http.fluent.HttpFluentInterface.aMessage;
import static com.ca.codesv.protocols.http.fluent.HttpFluentInterface.forPost;
import static com.ca.codesv.protocols.http.fluent.HttpFluentInterface.isEqualTo;
import static com.ca.codesv.protocols.http.fluent.HttpFluentInterface.matchesJsonPath;
import static com.ca.codesv.protocols.http.fluent.HttpFluentInterface.matchesXPath;
import static com.ca.codesv.protocols.http.fluent.HttpFluentInterface.okMessage;
import static org.hamcrest.CoreMatchers.equalTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ca.codesv.engine.junit4.VirtualServerRule;
import com.ca.codesv.protocols.transaction.TxnRepoStore;
import com.ca.codesv.protocols.transaction.TxnRepoStoreBuilder;
import com.ca.codesv.protocols.transaction.invoker.InvokerFactory;
import com.ca.codesv.sdk.Request;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.hamcrest.Description;
import org.hamcrest.TypeSafeMatcher;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.model.Statement;

/**
 * Transactions exported as DSL files by one virtual server rule are served the same
 * answers by a fresh rule that imports the files.
 * <p>
 * Outside the library's packages, as a user's test is: the export names each file after the
 * first calling method outside them.
 */
public class DslExportTest {

    /**
     * Every declaration, every exported file and every call in assertAnswers uses this host and
     * port, so the replayed transactions answer the same URLs the originals did.
     */
    private static final String BASE = "http://txn.test:8010";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void clearStore() {
        // The store comes from getInstance and outlives each test, so without this the export
        // setting and entries built in one test would still be there in the next.
        TxnRepoStore.getInstance().clear();
    }

    @Test
    public void exportedTransactionsAreServedAgainAfterImport() throws Throwable {
        inFreshRule(new Statement() {
            @Override
            public void evaluate() throws Throwable {
                // Export must be turned on before any transaction is declared so the declarations
                // below get written out. The files land in a stubs folder under the temporary
                // root, as the listing after this rule shows.
                new TxnRepoStoreBuilder().enableExport(folder.getRoot().getPath()).build(DslExportTest.this);
                File request = folder.newFile("request.txt");
                // Holds a whole raw request: request line, an X-Shop header, a blank line, then
                // the body. assertAnswers posts "hello" with no X-Shop header and expects 200, so
                // only the body decides this match.
                Files.write(request.toPath(), "POST /file HTTP/1.1\nX-Shop: blue\n\nhello".getBytes(StandardCharsets.UTF_8));
                defineTransactions(request.getPath());
                assertAnswers();
            }
        });

        File[] stubs = new File(folder.getRoot(), "stubs").listFiles();
        // One file per forPost call: three declarations give three files.
        assertEquals(3, stubs.length);
        for (File stub : stubs) {
            // Each file is named after defineTransactions, the first caller outside the library's
            // packages, plus a hex suffix. Renaming that method breaks this pattern.
            assertTrue(stub.getName(), stub.getName().matches("defineTransactions - [0-9a-f]+\\.json"));
        }

        // A new rule starts without the first rule's transactions, so these answers can only come
        // from the replayed files.
        inFreshRule(new Statement() {
            @Override
            public void evaluate() throws Throwable {
                for (File stub : stubs) {
                    // Each file's text is run as DSL, which declares its transaction again in the
                    // current rule.
                    InvokerFactory.getInstance().invoke(new String(Files.readAllBytes(stub.toPath()), StandardCharsets.UTF_8));
                }
                assertAnswers();
            }
        });
    }

    @Test
    public void matcherHoldingANullIsExported() throws Throwable {
        inFreshRule(new Statement() {
            @Override
            public void evaluate() throws Throwable {
                new TxnRepoStoreBuilder().enableExport(folder.getRoot().getPath()).build(DslExportTest.this);
                // Arrays.asList accepts the null element, so the expected value is the list of
                // "pen" and null.
                forPost(BASE + "/list").matchesBodyPayload(matchesJsonPath("$.items", equalTo(Arrays.asList("pen", null))))
                        .doReturn(okMessage());
            }
        });

        File[] stubs = new File(folder.getRoot(), "stubs").listFiles();
        String dsl = new String(Files.readAllBytes(stubs[0].toPath()), StandardCharsets.UTF_8);
        // Only one transaction was declared, so the first listed file is the only one. The null
        // must appear as a JSON literal null in the list.
        assertTrue(dsl, dsl.contains("[\"pen\",null]"));
    }

    private void defineTransactions(String requestFile) {
        // A request answers 201 only if every matcher holds: the X-Shop header, page=2, $.item
        // equal to pen, $.item present, and an operation containing /orders. assertAnswers changes
        // one of these at a time and expects 404: item pencil, shop red, page 3.
        forPost(BASE + "/orders")
                .matchesHeader("X-Shop", isEqualTo("blue"))
                .matchesQuery("page", isEqualTo("2"))
                .matchesBodyPayload(matchesJsonPath("$.item", "pen"))
                .matchesBodyPayload(matchesJsonPath("$.item"))
                .matchesMessage(new OperationContaining("/orders"))
                .doReturn(aMessage(201).withHeader("X-Id", "7").withJsonBody("{\"id\":7}"));
        // Matches when the XPath /stock/item equals ink; the same body with pen gets 404.
        forPost(BASE + "/stock")
                .matchesBodyPayload(matchesXPath("/stock/item", "ink"))
                .doReturn(okMessage().withXmlBody("<ok/>"));
        forPost(BASE + "/file").matchesBodyFromFile(requestFile).doReturn(okMessage().withStringBody("file"));
    }

    /**
     * Each expected string is "status X-Id body". The stock and file transactions set no X-Id, so
     * the header reads null and the text carries "null", as in "200 null <ok/>".
     */
    private static void assertAnswers() throws IOException {
        assertEquals("201 7 {\"id\":7}", post("/orders?page=2", "application/json", "{\"item\":\"pen\"}", "blue").toString());
        assertEquals(404, post("/orders?page=2", "application/json", "{\"item\":\"pencil\"}", "blue").getStatus());
        assertEquals(404, post("/orders?page=2", "application/json", "{\"item\":\"pen\"}", "red").getStatus());
        assertEquals(404, post("/orders?page=3", "application/json", "{\"item\":\"pen\"}", "blue").getStatus());
        assertEquals("200 null <ok/>", post("/stock", "application/xml", "<stock><item>ink</item></stock>", null).toString());
        assertEquals(404, post("/stock", "application/xml", "<stock><item>pen</item></stock>", null).getStatus());
        assertEquals("200 null file", post("/file", "text/plain", "hello", null).toString());
        assertEquals(404, post("/file", "text/plain", "bye", null).getStatus());
    }

    private static void inFreshRule(Statement statement) throws Throwable {
        // apply wraps the statement in the rule's setup and teardown, and evaluate runs it. The
        // virtual server therefore exists only while the statement runs.
        new VirtualServerRule().apply(statement, org.junit.runner.Description.EMPTY).evaluate();
    }

    /**
     * Posts the body and answers status, X-Id header and body.
     */
    private static Answer post(String path, String contentType, String body, String shop) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", contentType);
        // A null shop sends no X-Shop header at all, which is enough to fail the header matcher on
        // /orders.
        if (shop != null) {
            connection.setRequestProperty("X-Shop", shop);
        }
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        // For 400 and above, HttpURLConnection throws from getInputStream, so the 404 body has to
        // be read from the error stream.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new Answer(status, connection.getHeaderField("X-Id"), IOUtils.toString(in, StandardCharsets.UTF_8));
    }

    /**
     * Holds the status for numeric checks and a flattened "status id body" text for whole-answer
     * checks.
     */
    private static final class Answer {
        private final int status;
        private final String text;

        Answer(int status, String id, String body) {
            this.status = status;
            // String concatenation turns a missing id into the word null, e.g. status 200, id null
            // and body file give "200 null file".
            this.text = status + " " + id + " " + body;
        }

        int getStatus() {
            return status;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * A private matcher class: exported under its own name, standing for the registered
     * TypeSafeMatcher.
     */
    private static final class OperationContaining extends TypeSafeMatcher<Request> {
        /**
         * The text the request operation must contain.
         */
        private final String part;

        OperationContaining(String part) {
            this.part = part;
        }

        @Override
        protected boolean matchesSafely(Request request) {
            // The operation includes the path, so /orders?page=2 contains /orders.
            return request.getOperation().contains(part);
        }

        @Override
        public void describeTo(Description description) {
            // appendValue quotes a string, giving: operation containing "/orders".
            description.appendText("operation containing ").appendValue(part);
        }
    }
}
