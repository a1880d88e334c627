package com.ca.codesv.sdk;

import java.util.List;

/**
 * Body of a raw message, held either as one array or as a list of parts.
 */
public interface RawBody {
    byte[] getBody();

    //for example multipart request
    List<byte[]> getCompositeBody();

    byte[] getPayload();
}
