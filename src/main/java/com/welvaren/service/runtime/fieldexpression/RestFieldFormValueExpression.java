package com.welvaren.service.runtime.fieldexpression;

import com.welvaren.model.component.SimpleContentTypeMapper;
import com.welvaren.model.editor.form.FormFieldRepresentation;
import com.welvaren.model.editor.form.RequestHeaderRepresentation;
import com.welvaren.model.editor.form.RestFieldRepresentation;
import com.welvaren.service.runtime.RelatedContentService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Extension of {@link FormValueExpression} which specifically for REST fields allows the value related to variable expressions to be passed to both the field's restUrl property as well as optional request headers (if the {@link FormFieldRepresentation} field is a {@link RestFieldRepresentation}).
 * 
 */
public class RestFieldFormValueExpression extends FormValueExpression {
    
    protected List<RequestHeaderValueExpression> headerValueExpressions;
    
    public RestFieldFormValueExpression(FormFieldRepresentation field) {
        super(field);
        this.headerValueExpressions = new ArrayList<>();
    }
    
    /**
     * Builds the expression from the field's restUrl and, only for RestFieldRepresentation fields,
     * from each request header value. A null restUrl leaves the segments as the superclass set
     * them, and a null header list adds no header expressions.
     */
    public static RestFieldFormValueExpression createRestFieldFromValueExpression(FormFieldRepresentation field) {
        RestFieldFormValueExpression result = new RestFieldFormValueExpression(field);
        
        // Parse main REST url to create segments list
        if (field.getRestUrl() != null) {
            result.segments = parseSegments(field.getRestUrl());
        }
        
        // Copy request headers creating segments for header values
        if (field instanceof RestFieldRepresentation) {
            List<RequestHeaderRepresentation> requestHeaders = ((RestFieldRepresentation) field).getRequestHeaders();
            if (requestHeaders != null) {
                // Each header gets its own segment list. Copies are tied to the header definitions
                // only through the header name.
                for (RequestHeaderRepresentation requestHeader : requestHeaders) {
                
                    // TODO: should we also keep a mapping between the copy of request header and the
                    //       original? Now we use the same field name to sync with the definition of
                    //       of the request header
                    
                    result.headerValueExpressions.add(new RequestHeaderValueExpression(requestHeader, parseSegments(requestHeader.getValue())));
                }
            }
        }
        return result;
    }

    @Override
    public void apply(Map<String, Object> fieldValues, Map<String, String> variableTypes, String processInstanceId, String taskId,
            RelatedContentService relatedContentService, SimpleContentTypeMapper contentTypeMapper, ObjectMapper objectMapper) {
        
        // Apply variable expressions to all request headers first
        for (RequestHeaderValueExpression requestHeaderValueExpression : headerValueExpressions) {
            requestHeaderValueExpression.apply(fieldValues, variableTypes, field);
        }
        
        // Apply final REST url
        if (segments.size() == 1 && segments.get(0) instanceof FieldValueFormValueSegment) {
            // A URL made of a single field-value segment becomes that field's value as text. A
            // null value leaves the URL as it was. A single segment of any other type, or no
            // segments, also leaves the URL unchanged.
            FieldValueFormValueSegment valueSegment = (FieldValueFormValueSegment) segments.get(0);
            if (fieldValues.get(valueSegment.getFieldId()) != null) {
                field.setRestUrl(fieldValues.get(valueSegment.getFieldId()).toString());
            }
            
        } else if (segments.size() > 1) {
            // With more than one segment, the URL is rebuilt by concatenation, so literal parts
            // and field values are joined in order.
            field.setRestUrl(concatenateSegments(fieldValues, variableTypes));
        }

        
    }
    
    @Override
    public List<String> getRequiredFieldIds() {
        // The superclass list is extended in place, so it must be mutable. A field id used in both
        // the URL and a header is listed twice.
        List<String> result = super.getRequiredFieldIds();
        
        for (RequestHeaderValueExpression requestHeaderValueExpression : headerValueExpressions) {
            result.addAll(requestHeaderValueExpression.getRequiredFieldIds());
        }
        
        return result;
    }

}
