package com.welvaren.runtime.activiti.bean.datamodel.attribute;

import com.welvaren.model.editor.datamodel.DataModelDefinitionRepresentation;

import org.activiti.engine.delegate.DelegateExecution;
import org.springframework.stereotype.Component;

/**
 * Implementation of specific attribute retrieval strategy that obtains entity attribute information from FORM fields.
 *
 * The assumption made by this strategy is that a variable with the key retrieved from the attribute mapping information
 * contains the actual value.
 *
 */
@Component
public class FormFieldAttributeStrategy implements AttributeEvaluationStrategy {

    /**
     * The access key is the form field id, read as a process variable. If that variable is unset,
     * null is returned.
     */
    @Override
    public Object evaluate(String rawAttributeName, DelegateExecution execution,
                           DataModelDefinitionRepresentation dataModel) {
        // retrieves the variable used for storing the field value
        return execution.getVariable(rawAttributeName);
    }
}
