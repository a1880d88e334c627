package com.ca.codesv.protocols.http.fluent;

import com.ca.codesv.protocols.http.HttpConnection;

/**
 * Definition of a virtual HTTP transaction: request conditions, HTTPS use and the response.
 */
public interface HttpTransactionBuilder extends HttpRequestMessageBuilder<HttpTransactionBuilder> {
    /**
     * Serves the transaction over HTTPS with the given configuration.
     *
     * @param httpsConfigurationBuilder HTTPS configuration
     * @return this builder
     */
    HttpTransactionBuilder usingHttps(HttpConnection.HttpsConfigurationBuilder httpsConfigurationBuilder);

    /**
     * Virtualizes the transaction with the response built by the given builder.
     *
     * @param responseMessageBuilder response message builder
     * @return the defined transaction, to verify its invocations or to refer to it
     */
    HttpTransactionVerificationBuilder doReturn(HttpResponseMessageBuilder responseMessageBuilder);
}
