/*
 * Checks how transactions defined as annotated repository methods are selected and virtualized: by
 * name, by a rule of service name and tag, or through TxnRepoStore.getTransactions. It also checks
 * that JSON statements and default transactions are compiled and run at run time, and that a
 * statement with no fluent call is rejected. TxnRepoStore is a shared instance, so it is cleared
 * after each test. The call helper sends a request and returns "status body", which the assertions
 * compare or cut down to the status code.
 */
package com.ca.codesv.protocols.transaction;

import static com.ca.codesv.protocols.http.fluent.HttpFluentInterface.forGet;
import static com.ca.codesv.protocols.http.fluent.HttpFluentInterface.okMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ca.codesv.engine.junit4.VirtualServerRule;
import com.ca.codesv.protocols.transaction.invoker.InvokeException;
import com.ca.codesv.protocols.transaction.invoker.InvokerFactory;
import com.ca.codesv.sdk.ClassRepositoryConfig;
import com.ca.codesv.sdk.annotation.CloudVirtualService;
import com.ca.codesv.sdk.annotation.TransactionClassRepository;
import com.ca.codesv.sdk.annotation.TransactionDefinition;
import com.ca.codesv.sdk.annotation.VirtualServiceRepository;
import com.ca.codesv.sdk.transaction.Transaction;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

/**
 * Transactions from repository classes, and JSON statements and default transactions
 * compiled at run time.
 */
@TransactionClassRepository(repoClasses = {TransactionJobsTest.ShopRepo.class, TransactionJobsTest.OtherRepo.class})
public class TransactionJobsTest {

    // All repository methods and tests target this host and port.
    private static final String BASE = "http://txn.test:8008";

    @Rule
    public VirtualServerRule vs = new VirtualServerRule();

    // Marks ShopRepo's methods as belonging to virtual service "shop", which
    // forVirtualService("shop") selects on.
    @VirtualServiceRepository(virtualServiceName = "shop")
    public static class ShopRepo {
        /**
         * A method runs as a transaction only when it is selected. Running it registers its
         * forGet.
         */
        @TransactionDefinition(name = "getItems")
        public void getItems() {
            forGet(BASE + "/items").doReturn(okMessage().withStringBody("items"));
        }

        /**
         * Carries the "slow" tag, and is the only ShopRepo method with that tag.
         */
        @TransactionDefinition(name = "getOrders", tags = {"orders", "slow"})
        public void getOrders() {
            forGet(BASE + "/orders").doReturn(okMessage().withStringBody("orders"));
        }
    }

    // Not annotated with a virtual service, so a rule naming a service never picks getUsers, even
    // though it is tagged "slow".
    public static class OtherRepo {
        @TransactionDefinition(name = "getUsers", tags = "slow")
        public void getUsers() {
            forGet(BASE + "/users").doReturn(okMessage().withStringBody("users"));
        }
    }

    // Used only as the build target when reading the annotation's service name.
    @CloudVirtualService("annotated-vs")
    static class CloudAnnotatedTest {
    }

    // TxnRepoStore.getInstance() returns one shared store, so it must be cleared after each test.
    @After
    public void clearStore() {
        TxnRepoStore.getInstance().clear();
    }

    @Test
    public void useTransactionVirtualizesTheNamedMethod() throws IOException {
        // build(this) reads the repository classes named in this class's
        // @TransactionClassRepository annotation.
        new TxnRepoStoreBuilder().build(this).useTransaction("getItems");

        assertEquals("200 items", call("GET", BASE + "/items", null));
        // getOrders is not selected, so its path is not served. substring(0, 3) takes the status
        // code from "status body".
        assertEquals(404, Integer.parseInt(call("GET", BASE + "/orders", null).substring(0, 3)));
    }

    @Test
    public void ruleWithTagAndServiceNamePicksOnlyMatchingMethods() throws IOException {
        // Both conditions must hold, so the rule selects only getOrders: service "shop" and tag
        // "slow".
        new TxnRepoStoreBuilder().build(this).useTransactionWithRule(
                new UseTransactionRule.RuleBuilder().forVirtualService("shop").withTag("slow").build());

        assertEquals("200 orders", call("GET", BASE + "/orders", null));
        // Untagged method of the same service, and tagged method of a repository of no service.
        assertEquals(404, Integer.parseInt(call("GET", BASE + "/items", null).substring(0, 3)));
        assertEquals(404, Integer.parseInt(call("GET", BASE + "/users", null).substring(0, 3)));
    }

    @Test
    public void getTransactionsReturnsTransactionsToVirtualize() throws IOException {
        // "GETITEMS" still finds getItems, as the size of 1 shows, so the name lookup ignores
        // case.
        List<Transaction> transactions = TxnRepoStore.getTransactions(new ClassRepositoryConfig(ShopRepo.class),
                new UseTransactionRule.RuleBuilder("GETITEMS").build());
        assertEquals(1, transactions.size());

        // The transaction is only returned by getTransactions. Nothing is served until virtualize
        // is called.
        transactions.get(0).virtualize();
        assertEquals("200 items", call("GET", BASE + "/items", null));
    }

    @Test
    public void cloudVirtualServiceAnnotationNamesServiceUnlessUploadNamesOne() {
        // With no upload target set, the service comes from @CloudVirtualService.
        assertEquals("annotated-vs", new TxnRepoStoreBuilder().build(new CloudAnnotatedTest()).getVirtualServiceToUpload());
        // uploadRrPairsTo's service name takes precedence over the annotation.
        assertEquals("vs", new TxnRepoStoreBuilder().uploadRrPairsTo("shop", "vs").build(new CloudAnnotatedTest())
                .getVirtualServiceToUpload());
    }

    @Test
    public void jsonStatementAndDefaultTransactionAreCompiledAndRun() throws IOException {
        // Three calls in the chain, the middle one with a matcher argument.
        InvokerFactory.getInstance().invoke("txn.test.generated.Statement1", new ObjectMapper().readTree(
                "{\"forPost\":\"" + BASE + "/ping\",\"matchesBody\":{\"isEqualTo\":\"ping\"},"
                        + "\"doReturn\":{\"aMessage\":201,\"withStringBody\":\"pong\"}}"));
        // The class name "Default1" serves the default transaction for DELETE on /session in
        // service "shop". As the last assertion shows, it answers 200 with an empty body.
        new CloudTxnRepository("shop").invokeDefaultInitTransaction("txn.test.generated.Default1", "DELETE",
                BASE + "/session");

        // The matcher requires the body "ping", and the statement sets status 201 and body "pong".
        assertEquals("201 pong", call("POST", BASE + "/ping", "ping"));
        assertEquals(404, Integer.parseInt(call("POST", BASE + "/ping", "other").substring(0, 3)));
        // The default transaction's response has no body, so call returns the status followed by a
        // space.
        assertEquals("200 ", call("DELETE", BASE + "/session", null));
    }

    @Test
    public void statementOfNoFluentCallIsRejected() throws IOException {
        // "virtualize" is not a fluent method, so invoke must throw InvokeException before fail is
        // reached.
        try {
            InvokerFactory.getInstance().invoke("txn.test.generated.Rejected", new ObjectMapper().readTree(
                    "{\"virtualize\":\"" + BASE + "/x\"}"));
            fail("No invoker should accept the statement");
        } catch (InvokeException expected) {
            // expected
        }
    }

    /**
     * Sends a request and returns "status body".
     */
    static String call(String method, String url, String body) throws IOException {
        // Returns "status body". For example, a 404 with body X gives "404 X", and callers read
        // the first three characters as the status.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // A null body sends no output and no Content-Type header.
        if (body != null) {
            connection.setDoOutput(true);
            // Not the default form type, whose body the servlet container reads as parameters.
            connection.setRequestProperty("Content-Type", "text/plain");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // For statuses of 400 and above, getInputStream throws, so the error stream is used. It
        // can be null when the response has no body.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        String text = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
        // Disconnecting closes the connection, so requests across tests do not share it.
        connection.disconnect();
        return status + " " + text;
    }
}
