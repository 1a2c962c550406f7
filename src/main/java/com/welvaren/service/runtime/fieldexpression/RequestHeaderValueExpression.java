package com.welvaren.service.runtime.fieldexpression;

import com.welvaren.model.editor.form.FormFieldRepresentation;
import com.welvaren.model.editor.form.RequestHeaderRepresentation;
import com.welvaren.model.editor.form.RestFieldRepresentation;

import java.util.List;
import java.util.Map;

/**
 * The value of a request header of a REST field, made of literal text and ${fieldId} placeholders.
 * The header is found on the field by its name.
 */
public class RequestHeaderValueExpression {

    protected RequestHeaderRepresentation requestHeader;
    protected List<FormValueSegment> segments;

    public RequestHeaderValueExpression(RequestHeaderRepresentation requestHeader, List<FormValueSegment> segments) {
        this.requestHeader = requestHeader;
        this.segments = segments;
    }

    /**
     * Sets the value of the field's header with this header's name. As for the REST URL, a value
     * made of one placeholder becomes that field's value as text (left as it is when the value is
     * null), and a value of more segments is rebuilt by joining them; a lone literal is left as it
     * is. Fields that are not REST fields, or have no such header, are not changed.
     */
    public void apply(Map<String, Object> fieldValues, Map<String, String> variableTypes, FormFieldRepresentation field) {
        if (!(field instanceof RestFieldRepresentation)) {
            return;
        }
        List<RequestHeaderRepresentation> fieldHeaders = ((RestFieldRepresentation) field).getRequestHeaders();
        if (fieldHeaders == null) {
            return;
        }

        for (RequestHeaderRepresentation fieldHeader : fieldHeaders) {
            if (fieldHeader.getName() != null && fieldHeader.getName().equals(requestHeader.getName())) {

                if (segments.size() == 1 && segments.get(0) instanceof FieldValueFormValueSegment) {
                    Object value = fieldValues.get(((FieldValueFormValueSegment) segments.get(0)).getFieldId());
                    if (value != null) {
                        fieldHeader.setValue(value.toString());
                    }

                } else if (segments.size() > 1) {
                    fieldHeader.setValue(FormValueExpression.concatenateSegments(segments, fieldValues, variableTypes));
                }
            }
        }
    }

    /**
     * Ids of the fields the header value uses, in a new modifiable list.
     */
    public List<String> getRequiredFieldIds() {
        return FormValueExpression.getFieldIds(segments);
    }
}
