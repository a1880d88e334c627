package com.ca.codesv.sdk;

/**
 * ResponseTransformer interface that introduces how a Response is translated into a RawResponse.
 *
 */
public interface ResponseTransformer {
    /**
     * Transform response.
     *
     * @param response the response
     * @return the raw response
     */
    RawResponse transformResponse(Response response);
}
