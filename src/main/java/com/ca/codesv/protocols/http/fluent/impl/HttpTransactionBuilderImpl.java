/*
 * Turns a method and a URL into a virtual HTTP transaction on a protocol server. The constructors
 * derive the path from the URL and seed the request builder with it. HTTPS settings can come from
 * the constructor or from usingHttps and are read only when buildTransaction runs, so they must be
 * set before that call. buildTransaction makes a connection from the URL, binds it to the server,
 * registers the matcher and response, optionally exports a JSON DSL, and returns a verification
 * builder that shares the same server and virtual builder.
 */
package com.ca.codesv.protocols.http.fluent.impl;

import com.ca.codesv.api.ConnectedServer;
import com.ca.codesv.api.ProtocolServer;
import com.ca.codesv.api.VirtualTransactionBuilder;
import com.ca.codesv.protocols.http.HttpConnection;
import com.ca.codesv.protocols.http.dsl.CodeSvDsl;
import com.ca.codesv.protocols.http.dsl.marshaller.CodeSvTypeFactory;
import com.ca.codesv.protocols.http.fluent.AbstractHttpTransactionBuilder;
import com.ca.codesv.protocols.http.fluent.HttpResponseMessage;
import com.ca.codesv.protocols.http.fluent.HttpTransactionBuilder;
import com.ca.codesv.protocols.http.fluent.HttpTransactionVerificationBuilder;
import com.ca.codesv.protocols.http.fluent.RequestMessageMatcher;
import com.ca.codesv.protocols.transaction.TxnRepoStore;
import com.ca.codesv.protocols.transaction.export.ExportUtils;
import com.ca.codesv.sdk.GenericResponseBuilder;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class HttpTransactionBuilderImpl extends AbstractHttpTransactionBuilder {

    private String method, path;
    private HttpConnection.HttpsConfigurationBuilder httpsConfigurationBuilder;
    private ProtocolServer<HttpConnection, GenericResponseBuilder> protocolServer;
    private String url;
    /**
     * Gson with the CodeSv type factory is used only for the DSL export.
     */
    private Gson gson = new GsonBuilder().registerTypeAdapterFactory(new CodeSvTypeFactory()).create();
    private static final String PROTOCOL_NAME = "HTTP";

    public HttpTransactionBuilderImpl(ApiWrapperImpl wrapper, ProtocolServer<HttpConnection, GenericResponseBuilder> protocolServer,
                                      String method, String url) {
        // The same URL is turned into a path here and again below, so the builder and the path
        // field always hold the same value.
        super(wrapper, new HttpRequestMessageBuilderImpl(wrapper, method, HttpFluentUtils.createPath(url)));
        this.method = method;
        this.path = HttpFluentUtils.createPath(url);
        this.protocolServer = protocolServer;
        this.url = url;
    }

    public HttpTransactionBuilderImpl(ApiWrapperImpl wrapper, ProtocolServer<HttpConnection, GenericResponseBuilder> protocolServer,
                                      String method, String url, HttpConnection.HttpsConfigurationBuilder httpsConfigurationBuilder) {
        super(wrapper, new HttpRequestMessageBuilderImpl(wrapper, method, HttpFluentUtils.createPath(url)));
        this.method = method;
        this.path = HttpFluentUtils.createPath(url);
        this.protocolServer = protocolServer;
        this.url = url;
        // With null the field stays unset and the connection stays plain HTTP unless usingHttps is
        // called later.
        if (httpsConfigurationBuilder != null) {
            this.httpsConfigurationBuilder = httpsConfigurationBuilder;
        }
    }

    @Override
    protected HttpTransactionVerificationBuilder buildTransaction(RequestMessageMatcher requestMatcher,
                                                                  HttpResponseMessage responseMessage) {
        // The cast requires the response to be an HttpResponseMessageImpl, as built by
        // HttpResponseMessageBuilderImpl; any other implementation throws ClassCastException.
        HttpResponseMessageImpl response = (HttpResponseMessageImpl) responseMessage;

        HttpConnection connection = HttpFluentUtils.createConnection(url);
        if (httpsConfigurationBuilder != null) {
            // useHttps returns the connection to use, so the result replaces the original.
            connection = connection.useHttps(httpsConfigurationBuilder);
        }
        ConnectedServer<GenericResponseBuilder> server = protocolServer.withConnection(connection);

        VirtualTransactionBuilder<GenericResponseBuilder> builder = server.virtualizeRequestsMatching(requestMatcher);
        // The parser is attached only when one was set, and the returned builder replaces the
        // current one.
        if (requestMatcher.getRequestParser() != null) {
            builder = builder.usingRequestParser(requestMatcher.getRequestParser());
        }
        // The response is a Consumer of GenericResponseBuilder, so its accept method fills each
        // reply.
        builder.withResponse(response);
        // Export runs only after the transaction has been registered.
        exportDslIfNeeded(requestMatcher, responseMessage);
        return new HttpTransactionVerificationBuilderImpl(server, method, path, requestMatcher, builder);
    }

    @Override
    public HttpTransactionBuilder usingHttps(HttpConnection.HttpsConfigurationBuilder httpsConfigurationBuilder) {
        this.httpsConfigurationBuilder = httpsConfigurationBuilder;
        return this;
    }

    private void exportDslIfNeeded(RequestMessageMatcher requestMatcher, HttpResponseMessage responseMessage) {
        TxnRepoStore txnRepoStore = TxnRepoStore.getInstance();
        // With export disabled nothing is written and Gson is not used.
        if (!txnRepoStore.isEnableExport()) {
            return;
        }
        // Both casts require the concrete matcher and response types.
        CodeSvDsl codeSvDsl = new CodeSvDsl((HttpRequestMessageMatcher) requestMatcher, (HttpResponseMessageImpl) responseMessage,
                PROTOCOL_NAME, this.method, this.url);
        String dsl = gson.toJson(codeSvDsl, CodeSvDsl.class);
        // The file name is derived from the DSL text itself.
        txnRepoStore.exportDsl(ExportUtils.createDslFileName(dsl), dsl);
    }
}
