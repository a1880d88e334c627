package com.ca.codesv.protocols.transaction.cloud;

import static com.ca.codesv.protocols.http.fluent.HttpFluentInterface.forGet;
import static com.ca.codesv.protocols.http.fluent.HttpFluentInterface.okMessage;
import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import com.ca.codesv.engine.junit4.VirtualServerRule;
import com.ca.codesv.protocols.transaction.TransactionException;
import com.ca.codesv.protocols.transaction.TxnRepoStore;
import com.ca.codesv.protocols.transaction.TxnRepoStoreBuilder;
import com.ca.codesv.protocols.transaction.UseTransactionRule;
import com.ca.codesv.sdk.CloudRepositoryConfig;
import com.ca.codesv.sdk.annotation.CloudVirtualService;
import com.ca.codesv.sdk.annotation.TransactionCloudRepository;
import com.ca.codesv.sdk.transaction.Transaction;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

/**
 * Remote repository jobs against the stubs/RepositoryServer replacement, run as a child JVM on a
 * fixed loopback port (the annotation needs a constant uri): transactions fetched and virtualized
 * and served request/response pairs uploaded.
 */
@TransactionCloudRepository(projectNames = "shop", uri = CloudRepositoryTest.URI,
        username = CloudRepositoryTest.USER, password = CloudRepositoryTest.PASSWORD)
@CloudVirtualService("vs")
public class CloudRepositoryTest {

    /**
     * The port must match the "47391" passed to the child process.
     */
    static final String URI = "http://127.0.0.1:47391/";
    static final String USER = "cloud-user";
    static final String PASSWORD = "cloud-secret";

    /**
     * Shared by all tests and started once, so the tests rely on the files the repository keeps
     * between them.
     */
    private static Process repository;
    private static Path repositoryDir;
    private static Path exportDir;

    @Rule
    public VirtualServerRule vs = new VirtualServerRule();

    @BeforeClass
    public static void startRepository() throws Throwable {
        // The repository serves files from one temporary directory, and exports are written to the
        // other.
        repositoryDir = Files.createTempDirectory("cloud-repo");
        exportDir = Files.createTempDirectory("cloud-export");
        // Running java from java.home launches the child with the same JDK. Passing a .java file
        // launches it in single-file source mode.
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // The child's arguments are the port, the directory to serve, and the expected
        // credentials. Merging stderr into stdout lets a startup error appear as the first line
        // read.
        repository = new ProcessBuilder(java, "stubs/RepositoryServer.java", "47391", repositoryDir.toString(), USER,
                PASSWORD).redirectErrorStream(true).start();
        // Blocks until the child prints its first line. readLine returns null if the child exits
        // without printing anything.
        String firstLine = new BufferedReader(new InputStreamReader(repository.getInputStream())).readLine();
        if (firstLine == null || !firstLine.contains("listening")) {
            repository.destroy();
            throw new IllegalStateException("Repository replacement did not start: " + firstLine);
        }

        // Export of one transaction, in a rule of its own so the tests start without it.
        new VirtualServerRule().apply(new Statement() {
            @Override
            public void evaluate() {
                // With export enabled, the transaction registered next is written as a JSON file
                // under exportDir/stubs.
                new TxnRepoStoreBuilder().enableExport(exportDir.toString()).build(new CloudRepositoryTest());
                forGet("http://cloud.test/items").doReturn(okMessage().withStringBody("items from repository"));
            }
        }, Description.EMPTY).evaluate();
        // Clears what the export rule left in the shared store, so the tests start without it.
        TxnRepoStore.getInstance().clear();
        File[] exported = exportDir.resolve("stubs").toFile().listFiles();
        assertEquals(1, exported.length);
        // The file is "<caller method> - <md5>.json"; in this package the caller found is a JUnit
        // frame, so the copy gets the transaction name a user's test method would give it.
        String name = exported[0].getName();
        Files.createDirectories(repositoryDir.resolve("shop"));
        // Keeps the " - <md5>.json" suffix and replaces the caller prefix. For example, "evaluate
        // - abc.json" becomes "shop/shopItems - abc.json" in the project folder "shop".
        Files.copy(exported[0].toPath(), repositoryDir.resolve("shop/shopItems" + name.substring(name.lastIndexOf(" - "))));
    }

    @AfterClass
    public static void stopRepository() throws Exception {
        // Null only if starting the process threw.
        if (repository != null) {
            repository.destroy();
        }
        // Removes both temporary directories, including the uploaded pairs and the seeded
        // transaction.
        FileUtils.deleteDirectory(repositoryDir.toFile());
        FileUtils.deleteDirectory(exportDir.toFile());
    }

    @After
    public void clearStore() {
        TxnRepoStore.getInstance().clear();
    }

    @Test
    public void annotatedRepositoryTransactionIsVirtualized() throws Exception {
        // build(this) reads the URI, credentials and project "shop" from the class annotation.
        new TxnRepoStoreBuilder().build(this).useTransaction("shopItems");

        assertEquals("items from repository", get("http://cloud.test/items"));
    }

    @Test
    public void configuredRepositoryTransactionsAreVirtualized() throws Exception {
        // This config mirrors the annotation, but the password is passed in so that
        // wrongPasswordFailsTheLookup can vary it.
        List<Transaction> transactions = TxnRepoStore.getTransactions(config(PASSWORD),
                new UseTransactionRule.RuleBuilder("shopItems").build());
        assertEquals(1, transactions.size());

        transactions.get(0).virtualize();

        assertEquals("items from repository", get("http://cloud.test/items"));
    }

    @Test(expected = TransactionException.class)
    public void wrongPasswordFailsTheLookup() {
        // The server rejects the credentials, and the lookup reports that as TransactionException.
        TxnRepoStore.getTransactions(config("wrong"), new UseTransactionRule.RuleBuilder("shopItems").build());
    }

    @Test
    public void servedPairIsUploadedToNamedService() throws Exception {
        // Uploads each served pair to project "shop" and service "orders", which become folders in
        // the repository directory.
        new TxnRepoStoreBuilder().uploadRrPairsTo("shop", "orders").build(this);
        // The non-ASCII text checks that the upload keeps UTF-8 characters intact.
        forGet("http://cloud.test/orders").doReturn(okMessage().withStringBody("order list 注文"));

        assertEquals("order list 注文", get("http://cloud.test/orders"));

        // The file name shows that the first uploaded pair is numbered 0.
        String pair = new String(Files.readAllBytes(repositoryDir.resolve("shop/orders/rr-pair-0.json")),
                StandardCharsets.UTF_8);
        assertThat(pair, containsString("\"request\":\"GET /orders"));
        assertThat(pair, containsString("order list 注文"));
        assertThat(pair, containsString("\"testClassName\":\"CloudRepositoryTest\""));
    }

    @Test
    public void servedPairIsUploadedToAnnotatedServiceWhenPropertyIsSet() throws Exception {
        // No upload target is given, so pairs go to the @CloudVirtualService service "vs", but
        // only while cloud.repo.upload is "true".
        new TxnRepoStoreBuilder().build(this);
        forGet("http://cloud.test/carts").doReturn(okMessage().withStringBody("cart list"));
        // setProperty returns the previous value so the finally block can restore it, or clear it
        // if it was absent.
        String previous = System.setProperty("cloud.repo.upload", "true");
        try {
            assertEquals("cart list", get("http://cloud.test/carts"));
        } finally {
            if (previous == null) {
                System.clearProperty("cloud.repo.upload");
            } else {
                System.setProperty("cloud.repo.upload", previous);
            }
        }

        // Exactly one pair file in shop/vs shows that the single GET was uploaded once.
        File[] pairs = repositoryDir.resolve("shop/vs").toFile().listFiles();
        assertEquals(1, pairs.length);
        assertThat(new String(Files.readAllBytes(pairs[0].toPath()), StandardCharsets.UTF_8),
                containsString("cart list"));
    }

    private static CloudRepositoryConfig config(String password) {
        return new CloudRepositoryConfig.ConfigBuilder().withUri(URI).withUsername(USER).withPassword(password)
                .withProjects("shop").build();
    }

    /**
     * Returns the body as UTF-8 text. getInputStream throws for statuses of 400 and above, so an
     * unserved URL fails the test.
     */
    static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream body = connection.getInputStream()) {
            return new String(body.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
