package com.ca.codesv.protocols.http.fluent;

/**
 * Last step of a transaction definition: the response to return.
 */
public interface HttpResponseBuilder {
    /**
     * Virtualizes the transaction with the response built by the given builder.
     *
     * @param responseMessageBuilder response message builder
     * @return the defined transaction, to verify its invocations or to refer to it
     */
    HttpTransactionVerificationBuilder doReturn(HttpResponseMessageBuilder responseMessageBuilder);
}
