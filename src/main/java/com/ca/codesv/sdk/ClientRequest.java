package com.ca.codesv.sdk;

public interface ClientRequest
{
    RawRequest getRequest();

    boolean sendResponse(RawResponse rawResponse);

    boolean sendException(Throwable t);

    // signals that the request was not virtualized
    void responseNotVirtualized();
}
