package com.ca.codesv.protocols.transaction;

import com.ca.codesv.protocols.http.HttpConnection;
import com.ca.codesv.protocols.transaction.export.ExportUtils;
import com.ca.codesv.sdk.ClassRepositoryConfig;
import com.ca.codesv.sdk.CloudRepositoryConfig;
import com.ca.codesv.sdk.RepositoryConfig;
import com.ca.codesv.sdk.transaction.Repository;
import com.ca.codesv.sdk.transaction.RepositoryStore;
import com.ca.codesv.sdk.transaction.Transaction;
import com.ca.codesv.sdk.transaction.TransactionRule;
import com.google.common.io.Files;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for holding final prepared transaction repositories ready for use
 * <p>
 * Uses singleton pattern to ensure there is only one instance of transaction manager during the execution of test instance
 */
public class TxnRepoStore implements RepositoryStore {

    private static Logger logger = LoggerFactory.getLogger(TxnRepoStore.class);
    private static TxnRepoStore instance;
    private List<Repository> projects = new ArrayList<Repository>();
    private boolean enableExport = false;
    private boolean enableUpload = false;

    private String exportDir;
    private String projectToUpload;
    private String testClassName;
    private String virtualServiceToUpload;


    private TxnRepoStore() {
    }

    /**
     * Creates the single shared instance on first use. The builder resets this instance for each
     * test instead of creating a new one.
     */
    public static TxnRepoStore getInstance() {
        if (instance == null) {
            instance = new TxnRepoStore();
        }
        return instance;
    }

    /**
     * Executes the transaction
     */
    public static void useTransaction(Transaction transaction) {
        transaction.virtualize();
    }

    public List<Repository> getProjects() {
        return projects;
    }

    /**
     * Applies a use transaction rule on all projects and their virtual services which are stored in this instance.
     *
     * @param rule use transaction rule.
     */
    @Override
    public void applyUseTransactionRule(TransactionRule rule) {
        // Repositories form the outer loop and the rule's service names the inner one. A
        // repository that matches two of the names runs its transactions twice, and a rule with no
        // names runs nothing.
        for (Repository project : projects) {
            for (String vsName : rule.getVirtualServiceNames()) {
                //Each project checks if it have exact vs specified in rule. If not, it will be skipped
                if (project.checkVirtualServiceName(vsName)) {
                    project.invokeTransactions(rule);
                }
            }
        }
    }

    /**
     * @param config recorded transaction repository configuration
     * @param rule   rule which identifies recorded transaction
     * @return transactions from the repository based on the given config
     */
    public static List<Transaction> getTransactions(RepositoryConfig config, TransactionRule rule) {
        // The type string selects the concrete config class, and the casts below rely on it. A
        // mismatch throws ClassCastException.
        if (config.getType() == null) {
            throw new IllegalArgumentException("RepositoryConfig of unknown type provider.");
        }

        // Type names are compared case sensitively, so only "CLOUD" and "CLASS" are accepted.
        if (config.getType().equals("CLOUD")) {
            return CloudTxnRepository.getRepositoryTransactions((CloudRepositoryConfig) config, rule);
        } else if (config.getType().equals("CLASS")) {
            return ClassTxnRepository.getRepositoryTransactions((ClassRepositoryConfig) config, rule);
        } else {
            throw new IllegalArgumentException("Provided configuration not supported.");
        }
    }

    /**
     * Resets and redefines current state of transaction manager
     */
    public void clear() {
        // Empties the shared list in place, so lists returned earlier by getProjects are emptied
        // as well.
        this.projects.clear();
        this.exportDir = null;

        this.enableExport = false;
        this.enableUpload = false;
        this.projectToUpload = null;
        this.virtualServiceToUpload = null;
        this.testClassName = null;
    }

    /**
     * Executes transactions matching the given use transaction rule.
     *
     * @param rule use transaction rule.
     */
    public void useTransactionWithRule(UseTransactionRule rule) {
        logger.info("Invoking transactions from projects");
        applyUseTransactionRule(rule);
    }

    /**
     * Creates a use transaction rule and execute transaction over it for the given name of transaction.
     *
     * @param transactionName name of transaction.
     */
    public void useTransaction(String transactionName) {
        UseTransactionRule rule = new UseTransactionRule.RuleBuilder(transactionName).build();
        useTransactionWithRule(rule);
    }

    /**
     * Creates a use transaction rule and execute transaction over it for the given name of transaction and
     * passed HTTPS configuration.
     *
     * @param transactionName name of transaction.
     * @param httpsConfig     HTTPS configuration.
     */
    public void useTransaction(String transactionName, HttpConnection.HttpsConfigurationBuilder httpsConfig) {
        UseTransactionRule rule = new UseTransactionRule.RuleBuilder(transactionName).withHttps(httpsConfig).build();
        useTransactionWithRule(rule);
    }

    public void exportDsl(String filename, String dsl) {
        if (!enableExport)
            return;

        // The system property wins over the configured directory, which in turn wins over
        // <user.dir>/out.
        String exportPath = System.getProperty("repository.dsl.export");

        if (exportPath == null) {
            if (exportDir != null) {
                exportPath = exportDir;
            } else {
                exportPath = ExportUtils.combinePaths(System.getProperty("user.dir"), File.separator, "out");
            }
        }

        logger.info("Exporting dsl with name {} to {}", filename, exportPath);

        String stubRootPath = ExportUtils.createStubDirectory(exportPath, false);
        // Existing stubs that duplicate this DSL are removed before the new file is written.
        ExportUtils.deleteDuplicateStubs(stubRootPath, dsl);

        Runnable task = new ExportRunnable(ExportUtils.combinePaths(stubRootPath, File.separator, filename), dsl);

        // run is called directly, so the write happens on the calling thread and any failure
        // reaches the caller.
        task.run();
    }

    public String getVirtualServiceToUpload() {
        return virtualServiceToUpload;
    }

    public void setVirtualServiceToUpload(String virtualServiceToUpload) {
        this.virtualServiceToUpload = virtualServiceToUpload;
    }

    public String getProjectToUpload() {
        return projectToUpload;
    }

    public void setProjectToUpload(String projectToUpload) {
        this.projectToUpload = projectToUpload;
    }

    /**
     * Writes the same field as setVirtualServiceToUpload, so whichever setter runs last wins.
     */
    public void setCloudVsName(String cloudVsName) {
        this.virtualServiceToUpload = cloudVsName;
    }

    public String getTestClassName() {
        return testClassName;
    }

    public void setTestClassName(String testClassName) {
        this.testClassName = testClassName;
    }

    /**
     * Reading the flag can turn it off for good. Once it is read outside the registered test
     * class, it stays false until the store is configured again.
     */
    public boolean isEnableExport() {
        if (!checkClassNotChanged()) {
            this.enableExport = false;
        }
        return this.enableExport;
    }

    public boolean isEnableUpload() {
        if (!checkClassNotChanged()) {
            this.enableUpload = false;
        }
        return this.enableUpload;
    }

    public void setEnableExport(boolean enableExport) {
        this.enableExport = enableExport;
    }

    public void setEnableUpload(boolean enableUpload) {
        this.enableUpload = enableUpload;
    }

    public void setExportDir(String exportDir) {
        this.exportDir = exportDir;
    }

    /**
     * Used to disable export and upload functionality on all other test classes except the one which has enabled this functionality.
     *
     * @return bool value of whether the test class has changed or not
     */
    private boolean checkClassNotChanged() {
        // The current call stack is used to see which classes are on the calling path.
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();

        // Only export is cleared here. isEnableUpload clears its own flag when this returns false.
        if (testClassName == null) {
            this.enableExport = false;
        } else {

            for (StackTraceElement stackTraceElement : stackTrace) {
                // Matching is by substring of the simple name. A registered name "Foo" therefore
                // also matches frames of "FooTest" or of any class whose qualified name contains
                // "Foo".
                if (stackTraceElement != null && stackTraceElement.getClassName().contains(this.testClassName)) {
                    return true;
                }

                // Calls that arrive through CloudBundler keep the flags whatever the test class
                // is.
                if (stackTraceElement != null && stackTraceElement.getClassName().equals("com.ca.codesv.protocols.transaction.bundler.CloudBundler")) {
                    return true;
                }
            }
        }
        if (enableExport) {
            logger.info("Disabling dsl export, export for test class complete.");
        }
        return false;
    }

    static class ExportRunnable implements Runnable {
        private String filename;
        private String dsl;

        public ExportRunnable(String filename, String dsl) {
            this.filename = filename;
            this.dsl = dsl;
        }

        @Override
        public void run() {
            try {
                logger.debug("Exporting stub into " + filename);
                File file = new File(filename);
                // Written as UTF-8, replacing any existing file with that name.
                Files.write(dsl, file, Charset.forName("UTF-8"));
            } catch (Exception e) {
                throw new RuntimeException("Failed to write stub " + filename);
            }
        }
    }

}
