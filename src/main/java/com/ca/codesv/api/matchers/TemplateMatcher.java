package com.ca.codesv.api.matchers;

import com.ca.codesv.sdk.Request;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hamcrest.Description;
import org.hamcrest.TypeSafeMatcher;

/**
 * Matches a string against a template such as {@code /users/{id}}: the text outside braces must
 * appear as written, and each {@code {name}} stands for one non-empty segment without '/'. On a
 * match each segment is put under its name into the template map of the request bound to the
 * current thread ({@link GenericMatchers#getRequestAccessor()}), where magic strings find it.
 */
public class TemplateMatcher extends TypeSafeMatcher<String> {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^{}/]+)\\}");

    /**
     * The template as given. Kept as a string so the matcher can be written out as JSON.
     */
    private final String template;

    /**
     * @param template the template, e.g. {@code /users/{id}}
     */
    public TemplateMatcher(String template) {
        if (template == null) {
            throw new IllegalArgumentException("Template cannot be null");
        }
        this.template = template;
    }

    @Override
    protected boolean matchesSafely(String item) {
        List<String> names = new ArrayList<>();
        StringBuilder regex = new StringBuilder();
        Matcher placeholder = PLACEHOLDER.matcher(template);
        int last = 0;
        while (placeholder.find()) {
            regex.append(Pattern.quote(template.substring(last, placeholder.start()))).append("([^/]+)");
            names.add(placeholder.group(1));
            last = placeholder.end();
        }
        regex.append(Pattern.quote(template.substring(last)));

        Matcher matcher = Pattern.compile(regex.toString()).matcher(item);
        if (!matcher.matches()) {
            return false;
        }
        if (!names.isEmpty()) {
            Request request = GenericMatchers.getRequestAccessor().getThreadRequest();
            for (int i = 0; i < names.size(); i++) {
                request.getTemplateMap().put(names.get(i), matcher.group(i + 1));
            }
        }
        return true;
    }

    @Override
    public void describeTo(Description description) {
        description.appendText("a string matching the template ").appendValue(template);
    }
}
