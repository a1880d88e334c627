/*
 * Holds one request matcher and its response, with the protocol, method and URL they apply to; the
 * constructor sets every value once and the getters only read them.
 */
package com.ca.codesv.protocols.http.dsl;

import com.ca.codesv.protocols.http.fluent.impl.HttpRequestMessageMatcher;
import com.ca.codesv.protocols.http.fluent.impl.HttpResponseMessageImpl;

public class CodeSvDsl {
    /**
     * Fixed tag that is the same in every instance; no getter returns it.
     */
    private final String type = "CODESV";
    private HttpRequestMessageMatcher request;
    private HttpResponseMessageImpl response;
    private String method;
    private String url;
    private String protocol;

    /**
     * Arguments come in the order protocol, method, url, and are stored without checks, so null
     * values are kept.
     */
    public CodeSvDsl(HttpRequestMessageMatcher request, HttpResponseMessageImpl response, String protocol, String method, String url) {
        this.request = request;
        this.response = response;
        this.protocol = protocol;
        this.method = method;
        this.url = url;
    }

    public HttpRequestMessageMatcher getRequest() {
        return request;
    }

    public HttpResponseMessageImpl getResponse() {
        return response;
    }

    public String getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public String getProtocol() {
        return protocol;
    }
}
