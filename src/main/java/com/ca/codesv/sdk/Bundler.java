/*
 * Sends the raw responses produced for one raw request.
 */
package com.ca.codesv.sdk;

import java.util.List;

public interface Bundler
{
    void send(RawRequest rawRequest, List<RawResponse> rawResponses);
}
