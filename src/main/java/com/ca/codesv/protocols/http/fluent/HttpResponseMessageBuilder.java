package com.ca.codesv.protocols.http.fluent;

import com.ca.codesv.protocols.http.HttpConstants;

/**
 * Builder of an HTTP response message: status is given when the builder is created, headers,
 * body, think time and the magic string/date flags are added through the {@code with...},
 * {@code enable...} and {@code disable...} methods.
 */
public abstract class HttpResponseMessageBuilder {
    /**
     * Matcher and builder provider of the fluent API this builder belongs to.
     */
    protected final ApiWrapper apiWrapper;

    /**
     * Creates a new response message builder.
     *
     * @param apiWrapper matcher builder
     */
    protected HttpResponseMessageBuilder(ApiWrapper apiWrapper) {
        this.apiWrapper = apiWrapper;
    }

    /**
     * Adds a header; each value becomes its own header entry with the given name.
     *
     * @param name   header name
     * @param values header values
     * @return this builder
     */
    public abstract HttpResponseMessageBuilder withHeader(String name, Object... values);

    /**
     * Sets the {@code Content-Type} header.
     *
     * @param contentType content type value
     * @return this builder
     */
    public HttpResponseMessageBuilder withContentType(String contentType) {
        return withHeader(HttpConstants.HEADER_CONTENT_TYPE, contentType);
    }

    /**
     * Uses the body of the given response file, in the charset its metadata names.
     *
     * @param fileName response file
     * @return this builder
     */
    public abstract HttpResponseMessageBuilder withBodyFile(String fileName);

    /**
     * Sets a plain text body in the default charset.
     *
     * @param body text body
     * @return this builder
     */
    public abstract HttpResponseMessageBuilder withStringBody(String body);

    /**
     * Sets a plain text body in the given charset.
     *
     * @param body    text body
     * @param charset body charset
     * @return this builder
     */
    public abstract HttpResponseMessageBuilder withStringBody(String body, String charset);

    /**
     * Sets a JSON body in the default charset.
     *
     * @param json JSON body
     * @return this builder
     */
    public abstract HttpResponseMessageBuilder withJsonBody(String json);

    /**
     * Sets a JSON body in the given charset.
     *
     * @param json    JSON body
     * @param charset body charset
     * @return this builder
     */
    public abstract HttpResponseMessageBuilder withJsonBody(String json, String charset);

    /**
     * Sets an XML body in the default charset.
     *
     * @param xml XML body
     * @return this builder
     */
    public abstract HttpResponseMessageBuilder withXmlBody(String xml);

    /**
     * Sets an XML body in the given charset.
     *
     * @param xml     XML body
     * @param charset body charset
     * @return this builder
     */
    public abstract HttpResponseMessageBuilder withXmlBody(String xml, String charset);

    /**
     * Sets a binary body, sent unchanged.
     *
     * @param body body bytes
     * @return this builder
     */
    public abstract HttpResponseMessageBuilder withBody(byte[] body);

    /**
     * Delays the response.
     *
     * @param milliseconds delay in milliseconds
     * @return this builder
     */
    public abstract HttpResponseMessageBuilder withThinkTime(long milliseconds);

    /**
     * Turns on the replacement of magic strings in the response.
     *
     * @return this builder
     */
    public abstract HttpResponseMessageBuilder enableMagicStrings();

    /**
     * Turns off the replacement of magic strings in the response.
     *
     * @return this builder
     */
    public abstract HttpResponseMessageBuilder disableMagicStrings();

    /**
     * Turns on the replacement of magic dates in the response.
     *
     * @return this builder
     */
    public abstract HttpResponseMessageBuilder enableMagicDates();

    /**
     * Turns off the replacement of magic dates in the response.
     *
     * @return this builder
     */
    public abstract HttpResponseMessageBuilder disableMagicDates();

    /**
     * Builds the response message.
     *
     * @return the response message
     */
    protected abstract HttpResponseMessage build();
}
