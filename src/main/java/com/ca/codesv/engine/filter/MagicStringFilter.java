package com.ca.codesv.engine.filter;

import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.Response;
import com.google.common.collect.ListMultimap;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces each {@code ${name}} in the responses that have magic strings enabled with the first
 * value of {@code name} in the matched request: its template map first, then its attributes (path
 * parameters), arguments (query) and meta (headers). A name found nowhere stays as written.
 */
public class MagicStringFilter extends AbstractTextReplacingFilter {

    private static final Pattern MAGIC_STRING = Pattern.compile("\\$\\{([^{}]+)\\}");

    public MagicStringFilter() {
        super(MAGIC_STRING);
    }

    @Override
    protected boolean isEnabled(Response response) {
        return response.areMagicStringsEnabled();
    }

    @Override
    protected String replacement(Matcher placeholderMatch, Request request) {
        if (request != null) {
            String name = placeholderMatch.group(1);
            List<ListMultimap<String, String>> sources = Arrays.asList(request.getTemplateMap(),
                    request.getAttributes(), request.getArguments(), request.getMeta());
            for (ListMultimap<String, String> source : sources) {
                List<String> values = source.get(name);
                if (!values.isEmpty()) {
                    return values.get(0);
                }
            }
        }
        return placeholderMatch.group();
    }
}
