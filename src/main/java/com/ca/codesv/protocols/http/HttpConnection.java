/*
 * An immutable description of an HTTP endpoint: host, port and optional HTTPS settings. Instances
 * start from to(host), which defaults to port 80. Each call to port or useHttps returns a new
 * instance rather than changing the current one. HTTPS settings come from
 * HttpsConfigurationBuilder, whose build method is private, so a configuration can only be created
 * through useHttps. Equality and hash code cover all three fields, and HttpsConfiguration is
 * compared by its four strings.
 */
package com.ca.codesv.protocols.http;

import com.ca.codesv.sdk.Connection;
import com.google.common.base.Objects;

public class HttpConnection implements Connection {

    private final String host;
    private final int port;
    /**
     * Null means plain HTTP; isSecure is derived only from whether this field is set.
     */
    private final HttpsConfiguration httpsConfiguration;

    private HttpConnection(final String host) {
        this(host, 80, null);
    }

    private HttpConnection(final String host, final int port, final HttpsConfiguration httpsConfiguration) {
        // A null host is rejected here, so host is never null and equals and hashCode can call its
        // methods directly.
        if (host == null) {
            throw new IllegalArgumentException("Host cannot be null");
        }

        this.host = host;
        this.port = port;
        this.httpsConfiguration = httpsConfiguration;
    }

    public static HttpConnection to(final String host) {
        return new HttpConnection(host);
    }

    /**
     * Keeps the host and HTTPS settings; the port is not range-checked.
     */
    public HttpConnection port(final int port) {
        return new HttpConnection(host, port, httpsConfiguration);
    }

    /**
     * Only the default port 80 is replaced by 443; any other port set earlier is kept, so
     * to("h").port(8080).useHttps(b) stays on 8080. The builder is built at this call, so later
     * changes to the builder do not affect the connection.
     */
    public HttpConnection useHttps(HttpsConfigurationBuilder httpsConfigurationBuilder) {
        int httpsPort = port;
        if (httpsPort == 80) {
            httpsPort = 443;
        }
        return new HttpConnection(host, httpsPort, httpsConfigurationBuilder.build());
    }

    /**
     * Package-private accessors; code outside the package reads them through
     * HttpConnectionWrapper.
     */
    String getHost() {
        return host;
    }

    int getPort() {
        return port;
    }

    boolean isSecure() {
        return httpsConfiguration != null;
    }

    HttpsConfiguration getHttpsConfiguration() {
        return httpsConfiguration;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final HttpConnection that = (HttpConnection) o;

        if (port != that.port) {
            return false;
        }
        if (!host.equals(that.host)) {
            return false;
        }
        // Null HTTPS settings equal only null, so a plain connection and a secure connection to
        // the same host and port are unequal.
        return httpsConfiguration != null ? httpsConfiguration.equals(that.httpsConfiguration) : that.httpsConfiguration == null;
    }

    @Override
    public int hashCode() {
        int result = host.hashCode();
        // Combines the fields with the usual 31 multiplier; a null configuration contributes 0.
        result = 31 * result + port;
        result = 31 * result + (httpsConfiguration != null ? httpsConfiguration.hashCode() : 0);
        return result;
    }

    /**
     * A mutable builder that starts from secureProtocol; each setter returns the same builder for
     * chaining, and any field left unset stays null.
     */
    public static class HttpsConfigurationBuilder {

        private String secureProtocol;
        private String keystorePath;
        private String keystorePassword;
        private String keyPassword;

        private HttpsConfigurationBuilder(String secureProtocol) { this.secureProtocol = secureProtocol;}

        public static HttpsConfigurationBuilder secureProtocol(String secureProtocol) {
            return new HttpsConfigurationBuilder(secureProtocol);
        }

        public HttpsConfigurationBuilder keystorePath(String keystorePath) {
            this.keystorePath = keystorePath;
            return this;
        }

        public HttpsConfigurationBuilder keystorePassword(String keystorePassword) {
            this.keystorePassword = keystorePassword;
            return this;
        }

        public HttpsConfigurationBuilder keyPassword(String keyPassword) {
            this.keyPassword = keyPassword;
            return this;
        }

        /**
         * Private, so only HttpConnection.useHttps can turn a builder into a configuration.
         */
        private HttpsConfiguration build() {
            return new HttpsConfiguration(this);
        }
    }

    public static class HttpsConfiguration {
        private String secureProtocol;
        private String keystorePath;
        private String keystorePassword;
        private String keyPassword;


        /**
         * Copies the builder's current values, so later changes to the builder do not reach this
         * configuration.
         */
        private HttpsConfiguration(HttpsConfigurationBuilder builder) {
            this.secureProtocol = builder.secureProtocol;
            this.keystorePath = builder.keystorePath;
            this.keystorePassword = builder.keystorePassword;
            this.keyPassword = builder.keyPassword;
        }

        public String getSecureProtocol() {
            return secureProtocol;
        }

        public String getKeystorePath() {
            return keystorePath;
        }

        public String getKeystorePassword() {
            return keystorePassword;
        }

        public String getKeyPassword() {
            return keyPassword;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            HttpsConfiguration that = (HttpsConfiguration) o;
            // Guava Objects.equal treats two nulls as equal, so fields that were never set compare
            // equal.
            return Objects.equal(secureProtocol, that.secureProtocol) &&
                    Objects.equal(keystorePath, that.keystorePath) &&
                    Objects.equal(keystorePassword, that.keystorePassword) &&
                    Objects.equal(keyPassword, that.keyPassword);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(secureProtocol, keystorePath, keystorePassword, keyPassword);
        }
    }
}
