/*
 * Splits a template into literal and placeholder segments once at parse time; apply then
 * concatenates the value of each segment for a given execution, so variables are read only when
 * applied.
 */
package com.welvaren.runtime.activiti;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.activiti.engine.delegate.DelegateExecution;

/**
 * A value made of literal text and ${fieldId} placeholders, resolved
 * against the variables of an execution.
 *
 */
public class RestCallValueExpression {

    /**
     * Matches ${, any run of characters other than }, then a closing brace, so a placeholder name
     * can never contain }.
     */
    protected static Pattern pattern = Pattern.compile("\\$\\{[^\\}]*\\}");

    protected List<RestCallValueSegment> segments;

    /**
     * Parses a string into a {@link RestCallValueExpression}
     */
    public static RestCallValueExpression parse(String expression) {
        RestCallValueExpression valueExpression = new RestCallValueExpression();
        valueExpression.segments = parseSegments(expression);
        return valueExpression;
    }

    protected static List<RestCallValueSegment> parseSegments(String expression) {

        List<RestCallValueSegment> segments = new ArrayList<>();

        Matcher matcher = pattern.matcher(expression);
        int start = 0;
        // Example: id=${a}&x gives the literal id=, the field a and the literal &x, with start
        // moving to 3 and then 7.
        while (matcher.find(start)) {

            // Literal segment
            if (start != matcher.start()) {
                segments.add(new RestCallLiteralValueSegment(expression.substring(start, matcher.start())));
            }

            // Field segment
            if (matcher.start() < matcher.end() - 3) {
                segments.add(new RestCallFieldValueSegment(expression.substring(matcher.start() + 2, matcher.end() - 1)));
            }

            start = matcher.end();
        }

        // Add remaining literal segment
        if (start < expression.length()) {
            segments.add(new RestCallLiteralValueSegment(expression.substring(start)));
        }

        return segments;
    }

    /**
     * Resolves the expression
     */
    public String apply(DelegateExecution execution) {
        StringBuilder builder = new StringBuilder();
        for (RestCallValueSegment segment : segments) {
            builder.append(segment.getStringValue(execution));
        }
        return builder.toString();
    }
    
}
