package com.ca.codesv.protocols.http.fluent.impl;

import com.ca.codesv.protocols.http.HttpConnection;

import org.apache.commons.lang3.StringUtils;

/**
 * Splits the URLs given to the fluent API ({@code scheme://host[:port]/path[?query]}) into the
 * connection to virtualize and the path to match. The path may hold {@code *} and {@code {name}}
 * segments, which {@link java.net.URI} would reject, so the URL is split by hand.
 */
public final class HttpFluentUtils {

    private static final String SCHEME_SEPARATOR = "://";
    private static final String HTTPS_SCHEME = "https";
    private static final int HTTP_PORT = 80;
    private static final int HTTPS_PORT = 443;

    /**
     * Static helpers only; never instantiated.
     */
    private HttpFluentUtils() {
    }

    /**
     * Returns the path of the given URL, without query and fragment; {@code /} when the URL has
     * no path.
     *
     * @param url URL such as {@code http://shop.test:8080/items/{id}?q=1}
     * @return the path, such as {@code /items/{id}}
     */
    public static String createPath(String url) {
        String rest = afterScheme(url);
        int pathStart = rest.indexOf('/');
        int queryStart = StringUtils.indexOfAny(rest, "?#");
        if (pathStart < 0 || (queryStart >= 0 && queryStart < pathStart)) {
            return "/";
        }
        return queryStart < 0 ? rest.substring(pathStart) : rest.substring(pathStart, queryStart);
    }

    /**
     * Creates the connection of the given URL: its host and port, the port being 80 for http and
     * 443 for https when the URL names none.
     *
     * @param url URL such as {@code http://shop.test:8080/items}
     * @return the connection
     */
    public static HttpConnection createConnection(String url) {
        String rest = afterScheme(url);
        int authorityEnd = StringUtils.indexOfAny(rest, "/?#");
        String authority = authorityEnd < 0 ? rest : rest.substring(0, authorityEnd);
        int userInfoEnd = authority.lastIndexOf('@');
        if (userInfoEnd >= 0) {
            authority = authority.substring(userInfoEnd + 1);
        }

        String host = authority;
        int port = isHttps(url) ? HTTPS_PORT : HTTP_PORT;
        // A colon after the closing bracket of an IPv6 literal, or the only colon, starts the port.
        int portStart = authority.lastIndexOf(':');
        if (portStart >= 0 && portStart > authority.lastIndexOf(']')) {
            host = authority.substring(0, portStart);
            String portText = authority.substring(portStart + 1);
            if (!portText.isEmpty()) {
                try {
                    port = Integer.parseInt(portText);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid port in URL '" + url + "'", e);
                }
            }
        }
        if (host.isEmpty()) {
            throw new IllegalArgumentException("No host in URL '" + url + "'");
        }
        return HttpConnection.to(host).port(port);
    }

    private static boolean isHttps(String url) {
        int schemeEnd = url.indexOf(SCHEME_SEPARATOR);
        return schemeEnd > 0 && HTTPS_SCHEME.equalsIgnoreCase(url.substring(0, schemeEnd));
    }

    private static String afterScheme(String url) {
        int schemeEnd = url.indexOf(SCHEME_SEPARATOR);
        return schemeEnd < 0 ? url : url.substring(schemeEnd + SCHEME_SEPARATOR.length());
    }
}
