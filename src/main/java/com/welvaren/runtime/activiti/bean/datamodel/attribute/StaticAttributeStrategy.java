package com.welvaren.runtime.activiti.bean.datamodel.attribute;

import com.welvaren.model.editor.datamodel.DataModelDefinitionRepresentation;

import org.activiti.engine.delegate.DelegateExecution;
import org.springframework.stereotype.Component;

/**
 * Implementation of specific attribute retrieval strategy that obtains entity attribute information from static values.
 *
 */
@Component
public class StaticAttributeStrategy implements AttributeEvaluationStrategy {

    /**
     * Returns the static value text unchanged, always as a String. Execution and data model are
     * ignored.
     */
    @Override
    public Object evaluate(String rawAttributeName, DelegateExecution execution,
                           DataModelDefinitionRepresentation dataModel) {
        // the value is the key information retrieved from the model attribute element
        return rawAttributeName;
    }
}
