/*
 * Single-method interface that supplies the Request for the current thread.
 */
package com.ca.codesv.api;

import com.ca.codesv.sdk.Request;

public interface RequestAccessor {

    Request getThreadRequest();

}
