/*
 * Builds the attribute list that a store strategy writes. For each attribute mapping element in
 * the storage context, it derives a descriptor and finds the data model attribute of that name on
 * the context's matching entity. It then evaluates the value through the strategy context and
 * wraps the definition, value and value path together. The first missing name, unknown attribute
 * or unmapped required attribute throws an ActivitiException, so no partial list is returned.
 */
package com.welvaren.runtime.activiti.bean.datamodel.attribute;

import com.welvaren.model.editor.datamodel.DataModelAttributeRepresentation;
import com.welvaren.model.editor.datamodel.DataModelEntityRepresentation;
import com.welvaren.runtime.activiti.bean.datamodel.AttributeMappingWrapper;
import com.welvaren.runtime.activiti.bean.datamodel.StorageContext;

import java.util.ArrayList;
import java.util.List;

import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.engine.ActivitiException;
import org.activiti.engine.delegate.DelegateExecution;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Helper class for building a list of information for each attribute defined in a model entity.
 * This information includes the data model entity attribute and the actual value for the attribute.
 *
 */
@Component
public class AttributeMappingWrapperBuilder {

    private final AttributeEvaluationStrategyContext strategyContext;
    private final AttributeDescriptorBuilder attributeDescriptorBuilder;
    
    private static final Logger logger = LoggerFactory.getLogger(AttributeMappingWrapperBuilder.class);

    @Autowired
    public AttributeMappingWrapperBuilder(AttributeEvaluationStrategyContext strategyContext,
                                          AttributeDescriptorBuilder attributeDescriptorBuilder) {
        this.strategyContext = strategyContext;
        this.attributeDescriptorBuilder = attributeDescriptorBuilder;
    }

    public List<AttributeMappingWrapper> build(StorageContext storageContext, DelegateExecution execution) {
        // The result has one entry per mapping element, in element order; a context with no
        // mapping elements gives an empty list.
        List<AttributeMappingWrapper> attributeDefinitionsAndValues = new ArrayList<>();
        for (ExtensionElement attributeElement : storageContext.getAttributeMappingElements()) {
            // for each attribute, map the attribute definition to the actual attribute value
            AttributeMappingWrapper attributeMappingWrapper = build(attributeElement, storageContext, execution);
            attributeDefinitionsAndValues.add(attributeMappingWrapper);
        }

        return attributeDefinitionsAndValues;
    }

    /**
     * The name lookup must succeed before evaluation, because the evaluation context reads
     * isRequired from the matched attribute.
     */
    AttributeMappingWrapper build(ExtensionElement attributeElement, StorageContext storageContext, DelegateExecution execution) {
        AttributeDescriptor attributeDescriptor = attributeDescriptorBuilder.from(attributeElement);
        DataModelAttributeRepresentation matchingAttribute = findMatchingAttribute(storageContext.getMatchingEntity(),
                attributeDescriptor.getName(), execution);

        // evaluate the attribute value according the value's storage location
        Object attributeValue = strategyContext.evaluate(matchingAttribute, attributeDescriptor, execution, storageContext.getDataModel());

        // The value path comes from the descriptor and is null for every mapping except form field
        // mappings.
        return new AttributeMappingWrapper(matchingAttribute, attributeValue, attributeDescriptor.getValuePath());
    }

    /**
     * Never returns null: a null or empty name, or a name the entity does not define, is logged
     * with the current activity id and thrown. For example, an element naming "age" on an entity
     * without that attribute fails here.
     */
    DataModelAttributeRepresentation findMatchingAttribute(DataModelEntityRepresentation matchingEntity,
                                                                      String attributeName, DelegateExecution execution) {

        DataModelAttributeRepresentation matchingAttribute;
        // every attribute element defines an attribute name
        if (StringUtils.isEmpty(attributeName)) {
            String errorMessage = "Mapping without an attribute name found for flow element " + execution.getCurrentActivityId();
            logger.error(errorMessage);
            throw new ActivitiException(errorMessage);
        } else {
            // retrieve the data model attribute that matches the attribute name
            matchingAttribute = matchingEntity.findAttribute(attributeName);
            if (matchingAttribute == null) {
                String errorMessage = "Data model attribute not found " + attributeName + " for flow element " +
                        execution.getCurrentActivityId();
                logger.error(errorMessage);
                throw new ActivitiException(errorMessage);
            }
        }
        return matchingAttribute;
    }
}
