/*
 * Computes the value of one mapped data model attribute. It picks an evaluation strategy from the
 * descriptor's type and passes that strategy the descriptor's access key. The static, form field
 * and variable types map to the three injected strategies. An UNKNOWN type yields no strategy,
 * which gives a null value for an optional attribute and an ActivitiException for a required one.
 */
package com.welvaren.runtime.activiti.bean.datamodel.attribute;

import com.welvaren.model.editor.datamodel.DataModelAttributeRepresentation;
import com.welvaren.model.editor.datamodel.DataModelDefinitionRepresentation;

import org.activiti.engine.ActivitiException;
import org.activiti.engine.ActivitiIllegalArgumentException;
import org.activiti.engine.delegate.DelegateExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Context for the various classes used for evaluating the value for a specific data model attribute.
 *
 */
@Component
public class AttributeEvaluationStrategyContext {

    private final StaticAttributeStrategy staticAttributeStrategy;
    private final FormFieldAttributeStrategy formFieldAttributeStrategy;
    private final VariableAttributeStrategy variableAttributeStrategy;

    private static final Logger logger = LoggerFactory.getLogger(AttributeEvaluationStrategyContext.class);

    @Autowired
    public AttributeEvaluationStrategyContext(StaticAttributeStrategy staticAttributeStrategy,
                                              FormFieldAttributeStrategy formFieldAttributeStrategy,
                                              VariableAttributeStrategy variableAttributeStrategy) {
        this.staticAttributeStrategy = staticAttributeStrategy;
        this.formFieldAttributeStrategy = formFieldAttributeStrategy;
        this.variableAttributeStrategy = variableAttributeStrategy;
    }

    /**
     * Evaluates the actual attribute value by retrieving the value from a specified storage location.
     *
     * @param matchingAttribute attribute definition from the data model
     * @param attributeDescriptor information about the attribute defined for entity mapping
     * @param execution
     * @param dataModel
     * @return attribute value
     */
    public Object evaluate(DataModelAttributeRepresentation matchingAttribute, AttributeDescriptor attributeDescriptor,
                           DelegateExecution execution, DataModelDefinitionRepresentation dataModel) {
        // Selection can throw before any value is read, so a required attribute without a source
        // aborts the whole mapping build.
        AttributeEvaluationStrategy strategy = selectStrategy(matchingAttribute, execution, attributeDescriptor);

        Object value = null;
        if (strategy != null) {
            // Each strategy gets the same access key but reads it differently: static returns the
            // key itself as the value, form field reads it as a process variable name, and
            // variable also resolves dotted entity field names.
            value = strategy.evaluate(attributeDescriptor.getAccessKey(), execution, dataModel);
        }
        // Null here means either an optional attribute with no source or a source that held no
        // value; callers cannot tell these apart.
        return value;
    }

    private AttributeEvaluationStrategy selectStrategy(DataModelAttributeRepresentation matchingAttribute,
                                                       DelegateExecution execution, AttributeDescriptor attributeDescriptor) {
        AttributeEvaluationStrategy strategy = null;
        switch (attributeDescriptor.getType()) {
                case STATIC:
                    strategy = staticAttributeStrategy;
                    break;
                case FORM_FIELD:
                    strategy = formFieldAttributeStrategy;
                    break;
                case VARIABLE:
                    strategy = variableAttributeStrategy;
                    break;
                // An optional UNKNOWN attribute leaves the strategy null, so evaluate returns null
                // rather than failing.
                case UNKNOWN:
                    if (matchingAttribute.isRequired()) {
                        String errorMessage = "No mapping value found for required data model attribute " + attributeDescriptor.getName() + " for flow element " +
                                execution.getCurrentActivityId();
                        logger.error(errorMessage);
                        // The message is both logged and thrown, so the failure appears in the log
                        // and in the exception the engine receives.
                        throw new ActivitiException(errorMessage);
                    }
                    break;
                default:
                    // Any type outside the four listed cases is rejected as an illegal argument.
                    throw new ActivitiIllegalArgumentException("Invalid attribute type: " + attributeDescriptor.getType());
        }
        return strategy;
    }


}
