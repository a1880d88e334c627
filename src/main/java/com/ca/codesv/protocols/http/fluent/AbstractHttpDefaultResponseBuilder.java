package com.ca.codesv.protocols.http.fluent;

/**
 * Base implementation for {@link HttpResponseBuilder}.
 */
public abstract class AbstractHttpDefaultResponseBuilder implements HttpResponseBuilder {
    /**
     * {@inheritDoc}
     */
    @Override
    public HttpTransactionVerificationBuilder doReturn(HttpResponseMessageBuilder responseMessageBuilder) {
        // The message is built before delegating, so subclasses only ever receive a finished
        // HttpResponseMessage, never the builder itself.
        HttpResponseMessage responseMessage = responseMessageBuilder.build();
        return buildTransaction(responseMessage);
    }

    /**
     * Creates a {@link HttpTransactionVerificationBuilder} using the given {@link HttpResponseMessage}.
     *
     * @param responseMessage response to return
     * @return the expected transaction
     */
    protected abstract HttpTransactionVerificationBuilder buildTransaction(HttpResponseMessage responseMessage);
}
