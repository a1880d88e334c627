package com.ca.codesv.protocols.transaction;

import com.ca.codesv.protocols.http.HttpConnection;
import com.ca.codesv.protocols.transaction.invoker.InvokerFactory;
import com.ca.codesv.sdk.transaction.Transaction;

/**
 * Implements Transaction interface and stores the transaction DSL and its HTTPS configuration
 */
public class CloudRepoTransaction implements Transaction {

    private String dsl;
    private HttpConnection.HttpsConfigurationBuilder httpsConfig;

    public CloudRepoTransaction(String dsl, HttpConnection.HttpsConfigurationBuilder httpsConfig) {
        this.dsl = dsl;
        this.httpsConfig = httpsConfig;
    }

    /**
     * Used to execute recorded transaction.
     */
    @Override
    public void virtualize() {
        // The DSL is one element of the JSON array fetched from the cloud repository, and the
        // HTTPS settings come from the rule that fetched it.
        InvokerFactory.getInstance().invokeWithHttps(dsl, httpsConfig);
    }

}
