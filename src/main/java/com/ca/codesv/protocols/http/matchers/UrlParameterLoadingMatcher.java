/*
 * Checks a request's path against a slash-separated template one segment at a time, and copies
 * each value found at a "{name}" segment into the request's attributes under that name. The
 * constructor splits the template once, after dropping one leading slash. matchesSafely takes the
 * text after the first space of the operation as the path, splits it the same way and needs the
 * same number of segments. Literal segments must be exactly equal.
 */
package com.ca.codesv.protocols.http.matchers;

import com.ca.codesv.sdk.Request;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.hamcrest.Description;
import org.hamcrest.TypeSafeDiagnosingMatcher;

/**
 * Matcher which extracts dynamic path parameters from pattern. e.g /path1/path2/{param1}
 *
 */
public class UrlParameterLoadingMatcher extends TypeSafeDiagnosingMatcher<Request> {

    private List<String> pathSegments = new ArrayList<String>();
    private String url;

    public UrlParameterLoadingMatcher(final String url) {
        final String trimmedUrl;
        if (url.startsWith("/")) {
            trimmedUrl = url.substring(1);
        } else {
            trimmedUrl = url;
        }
        this.url = trimmedUrl;
        String[] segments = trimmedUrl.split("/");
        pathSegments.addAll(Arrays.asList(segments));
    }

    @Override
    protected boolean matchesSafely(final Request item, final Description mismatchDescription) {
        // Example: "GET /a/b" gives "a/b". With no space, indexOf gives -1, so the whole operation
        // is used as the path.
        String path = item.getOperation().substring(item.getOperation().indexOf(" ") + 1);
        if (path.startsWith("/")) {
            path = path.substring(1);
        }

        mismatchDescription.appendValue("URL path was ").appendValue(path);
        String[] requestSegments = path.split("/");
        // String.split drops trailing empty pieces, so "a/b/" and "a/b" both give two segments.
        // Example: template "/users/{id}" with "GET /users/42" stores "42" under attribute "id".
        if (requestSegments.length == pathSegments.size()) {
            for (int i = 0; i < requestSegments.length; i++) {
                String urlSegment = requestSegments[i];
                String pathSegment = pathSegments.get(i);
                // A name may hold only letters, digits, underscores and hyphens, so "{a.b}" is
                // compared as a literal segment. Attributes already stored stay on the request if
                // a later literal segment fails.
                if (Pattern.matches("^\\{([a-zA-Z0-9_\\-]*)\\}$", pathSegment)) {
                    item.getAttributes().put(pathSegment.substring(1, pathSegments.get(i).length() - 1), urlSegment);
                } else {
                    if (!requestSegments[i].equals(pathSegments.get(i))) {
                        return false;
                    }
                }
            }
        } else {
            return false;
        }

        return true;
    }

    @Override
    public void describeTo(final Description description) {
        description.appendText("URL path ").appendValue(url).appendText(" should match incoming URL path from Request");
    }

}
