/*
 * Converts a RawRequest into the protocol-independent Request form.
 */
package com.ca.codesv.sdk;

public interface RequestTransformer
{
    Request transform(RawRequest rawRequest);
}
