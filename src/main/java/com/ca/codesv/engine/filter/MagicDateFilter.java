package com.ca.codesv.engine.filter;

import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.Response;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces {@code ${now}}, {@code ${now+N}} and {@code ${now-N}} in the responses that have magic
 * dates enabled with the current local date-time shifted by N days, as
 * {@code yyyy-MM-dd'T'HH:mm:ss}.
 */
public class MagicDateFilter extends AbstractTextReplacingFilter {

    private static final Pattern MAGIC_DATE = Pattern.compile("\\$\\{now(?:([+-])(\\d+))?\\}");

    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    public MagicDateFilter() {
        super(MAGIC_DATE);
    }

    @Override
    protected boolean isEnabled(Response response) {
        return response.areMagicDatesEnabled();
    }

    @Override
    protected String replacement(Matcher placeholderMatch, Request request) {
        LocalDateTime date = LocalDateTime.now();
        if (placeholderMatch.group(1) != null) {
            long days = Long.parseLong(placeholderMatch.group(2));
            date = "+".equals(placeholderMatch.group(1)) ? date.plusDays(days) : date.minusDays(days);
        }
        return FORMAT.format(date);
    }
}
