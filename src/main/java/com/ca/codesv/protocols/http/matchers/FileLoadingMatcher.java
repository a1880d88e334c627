/*
 * Compares an incoming request with a request stored in a file, which is parsed once in the
 * constructor. With no header name it compares the body bytes exactly; with a header name it
 * compares that header's list of values from the file with the list in the live request.
 * describeTo reports the same two modes.
 */
package com.ca.codesv.protocols.http.matchers;

import com.ca.codesv.protocols.http.parsers.FileParser;
import com.ca.codesv.protocols.http.parsers.HttpRequestParser;
import com.ca.codesv.sdk.RawRequest;
import com.ca.codesv.sdk.Request;

import java.util.Arrays;
import java.util.List;

import org.hamcrest.Description;
import org.hamcrest.TypeSafeDiagnosingMatcher;

public class FileLoadingMatcher extends TypeSafeDiagnosingMatcher<Request> {

    private String filePath;
    private RawRequest rawRequest;
    private String headerName;

    public FileLoadingMatcher(String filePath, String headerName) {
        // The file is read and parsed here, once, and every later match reuses the result.
        FileParser<RawRequest> fileParser = new FileParser<>();
        this.rawRequest = fileParser.parseFile(filePath, new HttpRequestParser());
        this.filePath = filePath;
        this.headerName = headerName;
    }

    @Override
    protected boolean matchesSafely(Request item, Description mismatchDescription) {
        if(headerName == null) {
            mismatchDescription.appendText("Bodies were different");
            // Arrays.equals is true for two null arrays and false when only one of them is null.
            return Arrays.equals(item.getBody(), rawRequest.getRawBody().getPayload());
        } else {
            List<String> headerValues = this.rawRequest.getMeta().get(headerName);

            // A header missing from the file counts as a setup error and is thrown, not reported
            // as a mismatch.
            if(headerValues.isEmpty()) {
                throw new IllegalArgumentException("Header with name <" + headerName + "> is not present in specified request file: " + filePath);
            }
            mismatchDescription.appendText("Header value from file was ").appendValue(headerValues)
                .appendText(" and header value from Request was ").appendValue(item.getMeta().get(headerName));

            // List equality depends on order, so values ['a','b'] from the file do not match
            // ['b','a'] from the request.
            return headerValues.equals(item.getMeta().get(headerName));
        }
    }

    @Override
    public void describeTo(Description description) {
        if(headerName == null) {
            description.appendText("Request to have same body as Request from file ").appendValue(filePath);
        } else {
            description.appendText("Header ").appendValue(headerName).appendText(" in Request to have similar value as header from file ").appendValue(filePath);
        }
    }
}
