package com.ca.codesv.sdk;

/**
 * Marker interface designed to identify particular connection. Such connection object can later be
 * used in interceptor implementation
 */
public interface Connection {
}
