package com.ca.codesv.engine.filter;

import com.ca.codesv.sdk.RawRequest;
import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.Response;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the filters replacing placeholders in the text body and the header values of the
 * responses whose flag is on. Binary bodies are left alone; a text body is decoded and encoded
 * again with the response charset, the default charset when it has none.
 */
abstract class AbstractTextReplacingFilter implements TransactionFilter {

    private final Pattern placeholder;

    /**
     * @param placeholder the pattern of one placeholder
     */
    AbstractTextReplacingFilter(Pattern placeholder) {
        this.placeholder = placeholder;
    }

    /**
     * @param response the response to check
     * @return whether this filter works on the response
     */
    protected abstract boolean isEnabled(Response response);

    /**
     * @param placeholderMatch the match of one placeholder
     * @param request          the matched request copy, may be null
     * @return the text replacing the placeholder
     */
    protected abstract String replacement(Matcher placeholderMatch, Request request);

    @Override
    public List<Response> process(RawRequest rawRequest, Request request, List<Response> responses) {
        if (responses == null) {
            return null;
        }
        List<Response> processed = new ArrayList<>(responses.size());
        for (Response response : responses) {
            processed.add(isEnabled(response) ? processResponse(response, request) : response);
        }
        return processed;
    }

    private Response processResponse(Response response, Request request) {
        ListMultimap<String, String> meta = ArrayListMultimap.create();
        for (Map.Entry<String, String> entry : response.getMetaData().entries()) {
            meta.put(entry.getKey(), replaceAll(entry.getValue(), request));
        }
        Response result = response.createCopyWithMeta(meta);
        if (!response.isBinary() && response.getBody() != null) {
            Charset charset = response.getCharset() != null ? response.getCharset() : Charset.defaultCharset();
            String body = new String(response.getBody(), charset);
            result.setBody(replaceAll(body, request).getBytes(charset));
        }
        return result;
    }

    private String replaceAll(String text, Request request) {
        if (text == null) {
            return null;
        }
        Matcher matcher = placeholder.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement(matcher, request)));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
