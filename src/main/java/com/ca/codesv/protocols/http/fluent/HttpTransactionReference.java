package com.ca.codesv.protocols.http.fluent;

import com.ca.codesv.api.ConnectedServer;
import com.ca.codesv.sdk.GenericResponseBuilder;

/**
 * Reference to a defined virtual transaction, from which a verification of its requests can be
 * built ({@code verify(reference)}).
 */
public interface HttpTransactionReference {
    /**
     * @return the connected server the transaction is defined on
     */
    ConnectedServer<GenericResponseBuilder> getServer();

    /**
     * @return the HTTP method of the transaction
     */
    String getMethod();

    /**
     * @return the path of the transaction
     */
    String getPath();

    /**
     * @return the request matcher of the transaction
     */
    RequestMessageMatcher getRequestMessageMatcher();
}
