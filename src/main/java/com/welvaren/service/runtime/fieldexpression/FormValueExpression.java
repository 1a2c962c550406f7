package com.welvaren.service.runtime.fieldexpression;

import com.welvaren.model.component.SimpleContentTypeMapper;
import com.welvaren.model.editor.form.FormFieldRepresentation;
import com.welvaren.service.runtime.RelatedContentService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A property of a form field made of literal text and ${fieldId} placeholders that are filled with
 * the values of other fields of the form. Subclasses decide which property of the field is kept
 * up to date.
 */
public abstract class FormValueExpression implements ValueExpression {

    /**
     * Matches "${" up to the first "}", so placeholders cannot nest. An unclosed "${x" stays
     * literal.
     */
    protected static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\$\\{[^\\}]*\\}");

    protected FormFieldRepresentation field;
    protected List<FormValueSegment> segments;

    public FormValueExpression(FormFieldRepresentation field) {
        this.field = field;
        this.segments = new ArrayList<>();
    }

    /**
     * Splits the text into literal and field value segments. "a/${x}/b" gives "a/", x and "/b";
     * an empty placeholder "${}" is dropped. Null text gives no segments.
     */
    public static List<FormValueSegment> parseSegments(String expression) {
        List<FormValueSegment> segments = new ArrayList<>();
        if (expression == null) {
            return segments;
        }

        Matcher matcher = PLACEHOLDER_PATTERN.matcher(expression);
        int start = 0;
        while (matcher.find(start)) {
            if (start != matcher.start()) {
                segments.add(new LiteralFormValueSegment(expression.substring(start, matcher.start())));
            }
            if (matcher.start() < matcher.end() - 3) {
                segments.add(new FieldValueFormValueSegment(expression.substring(matcher.start() + 2, matcher.end() - 1)));
            }
            start = matcher.end();
        }

        if (start < expression.length()) {
            segments.add(new LiteralFormValueSegment(expression.substring(start)));
        }
        return segments;
    }

    /**
     * Joins the text of the segments in order, e.g. "/orders/${orderId}" with orderId 42 gives
     * "/orders/42".
     */
    public static String concatenateSegments(List<FormValueSegment> segments, Map<String, Object> fieldValues, Map<String, String> variableTypes) {
        StringBuilder builder = new StringBuilder();
        for (FormValueSegment segment : segments) {
            builder.append(segment.getStringValue(fieldValues, variableTypes));
        }
        return builder.toString();
    }

    /**
     * Ids of the fields whose values are used, in order of use; a field used twice is listed twice.
     */
    public static List<String> getFieldIds(List<FormValueSegment> segments) {
        List<String> fieldIds = new ArrayList<>();
        for (FormValueSegment segment : segments) {
            if (segment instanceof FieldValueFormValueSegment) {
                fieldIds.add(((FieldValueFormValueSegment) segment).getFieldId());
            }
        }
        return fieldIds;
    }

    public String concatenateSegments(Map<String, Object> fieldValues, Map<String, String> variableTypes) {
        return concatenateSegments(segments, fieldValues, variableTypes);
    }

    /**
     * Returns a new, modifiable list that subclasses may add to.
     */
    @Override
    public List<String> getRequiredFieldIds() {
        return getFieldIds(segments);
    }

    /**
     * Applies the expression outside a task: as {@link #apply(Map, Map, String, String,
     * RelatedContentService, SimpleContentTypeMapper, ObjectMapper)} with no task id.
     */
    @Override
    public void apply(Map<String, Object> values, Map<String, String> processVariableTypes, String processInstanceId,
            RelatedContentService relatedContentService, SimpleContentTypeMapper contentTypeMapper, ObjectMapper objectMapper) {
        apply(values, processVariableTypes, processInstanceId, null, relatedContentService, contentTypeMapper, objectMapper);
    }
}
