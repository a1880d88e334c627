package com.ca.codesv.protocols.http;

import java.util.Objects;

/**
 * One HTTP header: a name and its value.
 */
public class HttpHeader {
    private final String name;
    private final String value;

    /**
     * Creates a header.
     *
     * @param name  header name
     * @param value header value
     */
    public HttpHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HttpHeader that = (HttpHeader) o;
        return Objects.equals(name, that.name) && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value);
    }

    @Override
    public String toString() {
        return name + ": " + value;
    }
}
