/*
 * Jetty handler that answers each intercepted request from a virtual service. It finds the
 * ClientRequestHandler through the JettyEndPoint the request came in on and turns the servlet
 * request into a RawRequest. It then hands that request over and waits for the raw response.
 * Status, headers and payload are copied into the servlet response, and any failure becomes a
 * plain-text 500.
 */
package com.ca.codesv.protocols.http.agent;

import com.ca.codesv.protocols.http.HttpClientRequest;
import com.ca.codesv.protocols.http.HttpRawRequestBuilder;
import com.ca.codesv.sdk.ClientRequestHandler;
import com.ca.codesv.sdk.RawRequest;
import com.ca.codesv.sdk.RawResponse;
import com.google.common.collect.ListMultimap;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomHttpHandler extends DefaultHandler {

  private static final Logger logger = LoggerFactory.getLogger(CustomHttpHandler.class);

  private HttpRawRequestBuilder httpRequestMessageBuilder;

  public CustomHttpHandler() {
    super();
    this.httpRequestMessageBuilder = new HttpRawRequestBuilder();
  }

  @Override
  public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    if (response.isCommitted() || baseRequest.isHandled()) {
      return;
    }

    // The request is marked handled before the handler lookup, so it counts as handled even when
    // the early return below leaves the response empty.
    baseRequest.setHandled(true);

    // The cast holds only for requests that arrive through AgentLocalConnector, whose endpoints
    // are JettyEndPoint instances.
    JettyEndPoint endPoint = (JettyEndPoint)baseRequest.getHttpChannel().getEndPoint();
    ClientRequestHandler requestHandler = endPoint.getRequestHandler();

    if (requestHandler == null) {
      return;
    }

    try {
      RawRequest rawRequest = httpRequestMessageBuilder.buildRequestMessage(request);
      HttpClientRequest clientRequest = new HttpClientRequest(rawRequest);
      requestHandler.handleClientRequest(clientRequest);

      // Blocks this Jetty thread until the request handler supplies a raw response.
      RawResponse rawResponse = clientRequest.waitForOutputRawResponse();
      // Status and headers are set before the payload is written, because writing the body can
      // commit the response and fix its headers.
      response = prepareResponseWithMeta(response, rawResponse.getMeta());

      if (rawResponse.getRawBody().getPayload() != null) {
        response.getOutputStream().write(rawResponse.getRawBody().getPayload());
      }

    } catch (Throwable e) {
      logger.error("Cannot get a virtual service response.", e);
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      response.setContentType("text/plain; charset=ascii");
      response.getOutputStream().println("Error occurred while processing simulated response - " + e.getMessage());
    }
  }

  /**
   * A Status entry of "404" leads to setStatus(404). A value that is not a number throws
   * NumberFormatException, which handle turns into a 500. Every other metadata entry is added as a
   * header, and Status is skipped there.
   */
  private HttpServletResponse prepareResponseWithMeta(HttpServletResponse response, ListMultimap<String, String> meta) {
      List<String> status = meta.get("Status");

      if (status != null && !status.isEmpty()) {
        response.setStatus(Integer.parseInt(status.get(0)));
      }

      for (Map.Entry<String, String> entry : meta.entries()) {
         if ("Status".equals(entry.getKey())) {
           continue;
         }

         // addHeader keeps every value of a multi-valued key.
         response.addHeader(entry.getKey(), entry.getValue());
      }

      return response;
  }
}
