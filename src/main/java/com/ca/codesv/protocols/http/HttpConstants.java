package com.ca.codesv.protocols.http;

import java.nio.charset.Charset;

/**
 * Constants used in Http protocol. Mostly used as Http meta keys.
 */
public final class HttpConstants {

    /**
     * Http response status entry in response's meta.
     */
    public static final String RESPONSE_HEADER_STATUS = "Status";

    /**
     * Http content type header name.
     */
    public static final String HEADER_CONTENT_TYPE = "Content-Type";

    /**
     * Http content encoding header name. Used to detect compressed request body. Only "gzip" and
     * "deflate" values are supported.
     */
    public static final String HEADER_CONTENT_ENCODING = "Content-Encoding";

    /**
     * Http link of Request meta keyword
     */
    public static final String HTTP_METHOD = "HTTP_METHOD";
    
    /**
     * Http link of Request meta keyword
     */
    public static final String HTTP_PROTOCOL = "HTTP_PROTOCOL";

    /**
     * Http link of Request meta keyword
     */
    public static final String HTTP_URI = "HTTP_URI";

    /**
     * Http link of Request meta keyword
     */
    public static final String HTTP_QUERY = "HTTP_QUERY";

    
    /**
     * Prefix for metadata keys holding headers, e.g. header Content-Type is stored as
     * HEADER_Content-Type. HttpRequestTransformer strips it again.
     */
    public static final String HEADER_PREFIX = "HEADER_";

    /**
     * Prefix for metadata keys holding request parameters, e.g. parameter id is stored as
     * ARGUMENT_id.
     */
    public static final String ARGUMENT_PREFIX = "ARGUMENT_";

    /**
     * 120 seconds timeout for waiting for the response.
     */
    public static final int RESPONSE_TIMEOUT_SECS = 120;

    /**
     * Key for signing charset in Content-Type header value. e.g. Content-Type:application/json; charset=UTF-8
     * CHARSET_KEY = "charset";
     */
    public static final String CHARSET_KEY = "charset";



    /**
     * Read from the JVM default charset when the class loads, so it can differ between machines.
     */
    public static final String DEFAULT_CHARSET = Charset.defaultCharset().displayName();

    public static final String JSON_APPLICATION = "application/json";
    public static final String XML_APPLICATION = "application/xml";
    public static final String XML_TEXT = "text/xml";
    public static final String PLAIN_TEXT = "text/plain";

    public static final String NOT_FOUND_MESSAGE = "Not found.";
    /**
     * Sent as a string under the Status meta key when no virtualized response exists.
     */
    public static final String NOT_FOUND_STATUS = "404";

    private HttpConstants() {
    }


}
