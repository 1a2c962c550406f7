/*
 * Turns one attribute mapping extension element into an AttributeDescriptor. It reads the
 * attribute name, the value path and three possible value sources from the modeler namespace, then
 * picks the descriptor type by which source is present.
 */
package com.welvaren.runtime.activiti.bean.datamodel.attribute;

import org.activiti.bpmn.model.ExtensionElement;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * A utility class for creating instances of the AttributeDescriptor wrapper object out a model attribute element.
 *
 */
@Component
public class AttributeDescriptorBuilder {


    protected static final String ATTRIBUTE_NAME_KEY = "attribute-name";
    protected static final String FORM_FIELD_ID_KEY = "form-field-id";
    protected static final String FIELD_VALUE_PATH_KEY = "field-value-path";
    protected static final String VARIABLE_ID_KEY = "variable-id";

    public AttributeDescriptor from(ExtensionElement element) {
        AttributeDescriptor descriptor;
        String attributeName = element.getAttributeValue("http://welvaren.com/modeler", ATTRIBUTE_NAME_KEY);
        String fieldValuePath = element.getAttributeValue("http://welvaren.com/modeler", FIELD_VALUE_PATH_KEY);
        String attributeStaticValue = element.getAttributeValue("http://welvaren.com/modeler", "staticValue");
        String attributeFormFieldValue = element.getAttributeValue("http://welvaren.com/modeler", FORM_FIELD_ID_KEY);
        String attributeVariableValue = element.getAttributeValue("http://welvaren.com/modeler", VARIABLE_ID_KEY);  // process variables

        // Sources are checked in a fixed order (static, form field, variable) and the first
        // non-empty one wins; an element with static value "X" and form field id "f1" becomes
        // STATIC with access key "X".
        if (StringUtils.isNotEmpty(attributeStaticValue)) {
            descriptor = new AttributeDescriptor(attributeName, attributeStaticValue, AttributeType.STATIC);
        } else if (StringUtils.isNotEmpty(attributeFormFieldValue)) {
            // Only form field descriptors keep the field value path; every other type leaves it
            // null.
            descriptor = new AttributeDescriptor(attributeName, fieldValuePath, attributeFormFieldValue, AttributeType.FORM_FIELD);
        } else if (StringUtils.isNotEmpty(attributeVariableValue)) {
            descriptor = new AttributeDescriptor(attributeName, attributeVariableValue, AttributeType.VARIABLE);
        } else {
            // With no source set, the access key stays null; the evaluation context later rejects
            // this only for required attributes.
            descriptor = new AttributeDescriptor(attributeName, AttributeType.UNKNOWN);
        }

        return descriptor;
    }
}
