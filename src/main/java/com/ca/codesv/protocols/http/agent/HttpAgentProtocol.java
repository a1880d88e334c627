/*
 * Protocol for HTTP through the agent. It hands out one interceptor per connection, one shared
 * request transformer and response transformer, an HttpRrPairBundler, and the
 * GenericResponseBuilder. Interceptors are cached, so asking again for an equal connection returns
 * the same HttpInterceptor, whose stopInterception then removes the route that its
 * startInterception added.
 */
package com.ca.codesv.protocols.http.agent;

import com.ca.codesv.protocols.http.HttpConnection;
import com.ca.codesv.protocols.http.HttpConstants;
import com.ca.codesv.protocols.http.HttpRequestTransformer;
import com.ca.codesv.protocols.http.HttpResponseTransformer;
import com.ca.codesv.protocols.transaction.bundler.HttpRrPairBundler;
import com.ca.codesv.sdk.Bundler;
import com.ca.codesv.sdk.GenericResponseBuilder;
import com.ca.codesv.sdk.Interceptor;
import com.ca.codesv.sdk.Protocol;
import com.ca.codesv.sdk.RequestTransformer;
import com.ca.codesv.sdk.Response;
import com.ca.codesv.sdk.ResponseTransformer;

import java.util.HashMap;
import java.util.Map;

public class HttpAgentProtocol implements Protocol<HttpConnection, GenericResponseBuilder> {
  private final Map<HttpConnection, Interceptor> interceptors = new HashMap<>();

  private RequestTransformer requestTransformer = new HttpRequestTransformer();
  private ResponseTransformer responseTransformer = new HttpResponseTransformer();
  private Bundler httpBundler = new HttpRrPairBundler();

  @Override
  public Interceptor getInterceptor(HttpConnection connection) {
    // Locking on the map makes the check-then-put atomic, since HashMap alone is not thread-safe.
    synchronized (interceptors) {
      if (!interceptors.containsKey(connection)) {
        interceptors.put(connection, new HttpInterceptor(connection));
      }
      return interceptors.get(connection);
    }
  }

  @Override
  public RequestTransformer getRequestTransformer() {
    return requestTransformer;
  }

  @Override
  public ResponseTransformer getResponseTransformer() {
    return responseTransformer;
  }

  @Override
  public Bundler getBundler() {
    return httpBundler;
  }

  @Override
  public GenericResponseBuilder getResponseBuilder() {
    return GenericResponseBuilder.get();
  }

  @Override
  public Response buildSimpleResponse(String responseBody) {
    // For example, "ok" becomes a response with body "ok" and Status "200", and
    // HttpResponseTransformer needs that Status to validate the response.
    return getResponseBuilder().withBody(responseBody)
        .withMetaDataEntry(HttpConstants.RESPONSE_HEADER_STATUS, "200").build();
  }

  /**
   * Equality depends only on the class, so all instances are equal; the constant hashCode of 42 is
   * consistent with that.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    return 42;
  }
}
