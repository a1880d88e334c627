package com.ca.codesv.protocols.http.fluent;

/**
 * A finished HTTP response message, as built by {@link HttpResponseMessageBuilder} and handed to
 * the transaction builders by {@code doReturn}.
 */
public interface HttpResponseMessage {
}
