/*
 * Checks that a form's fields agree with what the surrounding process scope already knows about
 * them. The five-argument validate runs only when a ProcessScopeState is given and walks each
 * field once. It does two checks per field: first it compares the field's type with the types of
 * fields under the same id in scope, then it follows its "field" param map to a referenced field
 * or variable. Each problem is appended to the shared errors list through addError, so one field
 * can report several errors. formVariableExists lets variables declared on the form count as well
 * as scope variables.
 */
package com.welvaren.service.editor.form.validator.impl;

import com.welvaren.model.editor.form.FormFieldRepresentation;
import com.welvaren.model.editor.form.FormVariableRepresentation;
import com.welvaren.model.editor.validation.FormValidationError;
import com.welvaren.service.editor.form.validation.FormValidationConfig;
import com.welvaren.service.editor.form.validator.FormValidatorImpl;
import com.welvaren.service.editor.scope.resolve.ProcessScopeState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@SuppressWarnings({"rawtypes", "unchecked"})
public class ReferenceFieldValidator extends FormValidatorImpl {

    @Override
    public void validate(List<FormFieldRepresentation> formFields, FormValidationConfig config, List<FormValidationError> errors) {
        
    }

    @Override
    public void validate(List<FormFieldRepresentation> formFields, List<FormVariableRepresentation> formVariables, ProcessScopeState processScopeState, FormValidationConfig config, List<FormValidationError> errors) {
        if (processScopeState != null) {
            for (FormFieldRepresentation field : formFields) {
                
                // Display-only fields skip the type-consistency check, but their "field" param is
                // still checked below.
                if (!field.isDisplayOnly()) {
                    List<FormFieldRepresentation> referenceFields = processScopeState.retrieveFormFields(field.getId(), true);
                    // Every scope field under this id whose type differs adds its own error, so
                    // two conflicting earlier uses give two errors.
                    for (FormFieldRepresentation referenceField : referenceFields) {
                        if (!referenceField.getType().equals(field.getType())) {
                            String referenceFieldType = referenceField.getType();
                            addError(errors, "Invalid field type", field, "Invalid field type '" + field.getType() + "', was already used with type '" + referenceFieldType + "'");
                        }
                    }
                }
                
                Object fieldParam = field.getParam("field");
                if (fieldParam != null && fieldParam instanceof Map) {
                    Map fieldParamMap = (Map) fieldParam;
                    // The field-reference branch is taken only when "id" is present and
                    // "responseVariable" is absent; any other map, including one with both keys,
                    // falls through to the variable-name check.
                    if (!fieldParamMap.containsKey("responseVariable") && fieldParamMap.containsKey("id")) {
                        
                        String referenceFieldId = fieldParamMap.get("id").toString();
                        // Option fields may be referenced through their label; strip the suffix to get the field id
                        if (fieldParamMap.containsKey("type") &&
                                (fieldParamMap.get("type").equals("dropdown") || 
                                fieldParamMap.get("type").equals("radio-buttons") ||
                                fieldParamMap.get("type").equals("typeahead"))) {
                            // substringBeforeLast returns the input unchanged when the suffix is
                            // missing, so "status_LABEL" becomes "status" and "status" stays
                            // "status".
                            referenceFieldId = StringUtils.substringBeforeLast(referenceFieldId, "_LABEL");
                        }
                        
                        List<FormFieldRepresentation> originalReferenceFields = processScopeState.retrieveFormFields(referenceFieldId, true);
                        // An id with no matching field in scope is reported once, and then no type
                        // comparison is made.
                        if (originalReferenceFields.size() == 0) {
                            addError(errors, "Invalid field reference", field, "Invalid field reference '" + referenceFieldId + "'");
                        } else {
                            
                            // The type comparison runs only when the param map names a type; each
                            // scope field of another type adds its own error.
                            if (fieldParamMap.containsKey("type")) {
                                String referenceFieldType = fieldParamMap.get("type").toString();
                                for (FormFieldRepresentation originalReferenceField : originalReferenceFields) {
                                    if (!originalReferenceField.getType().equals(referenceFieldType)) {
                                        String orginalReferenceType = originalReferenceField.getType();
                                        addError(errors, "Invalid field reference type", field, "Referenced field '" + referenceFieldId + "' is of type '" + orginalReferenceType + "' not '" + referenceFieldType + "'");
                                    }
                                }
                            }
                        }
                    } else {
                        Object referencedVariableName = fieldParamMap.get("name");
                        // The name must be a String, and it passes if scope has it as a variable
                        // or the form declares it; a missing or non-String name adds no error.
                        if (referencedVariableName != null && referencedVariableName instanceof String &&
                                !processScopeState.hasVariable((String) referencedVariableName) && 
                                !formVariableExists(formVariables, (String) referencedVariableName)) {
                            addError(errors, "Invalid variable reference", field, "Field references variable '" + referencedVariableName + "' which doesn't exist");
                        }
                    }
                }
            }
        }
    }
    
    // Maps id to field for fields that are not display-only; for a repeated id the later field
    // replaces the earlier one, and a null list gives an empty map.
    protected Map<String, FormFieldRepresentation> getFieldsMap(List<FormFieldRepresentation> formFields) {
        Map<String, FormFieldRepresentation> formFieldsMap = new HashMap<String, FormFieldRepresentation>();
        if (formFields != null) {
            for (FormFieldRepresentation field : formFields) {
                if (!field.isDisplayOnly()) {
                    formFieldsMap.put(field.getId(), field);
                }  
            }
        }
        
        return formFieldsMap;
    }
    
    // Linear scan for an exact, case-sensitive name match; a null or empty list or a null name
    // gives false.
    protected boolean formVariableExists(List<FormVariableRepresentation> formVariables, String referencedVariableName) {
    	boolean variableExists = false;
    	if(CollectionUtils.isNotEmpty(formVariables) && referencedVariableName != null) {
	    	for(FormVariableRepresentation formVariable : formVariables){
	    		if(referencedVariableName.equals(formVariable.getName())) {
	    			variableExists = true;
	    			break;
	    		}
	    	}
    	}
    	return variableExists;
    }

}
