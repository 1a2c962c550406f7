/*
 * Gives the metadata step converters a shared helper that writes each metadata mapping of a step
 * as its own XML extension element on a ServiceTask. The public constants are the element name and
 * attribute names used there, so other code can refer to the same strings. Subclasses call
 * addFieldExtensionMetadataMappingXML while building their task. The class adds no state of its
 * own.
 */
package com.welvaren.service.editor.kickstart.conversion.step;

import com.welvaren.model.editor.form.MetaPropertyRepresentation;
import com.welvaren.model.editor.kickstart.StepDefinition;

import java.util.List;

import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.bpmn.model.ServiceTask;

public abstract class AlfrescoBaseMetaDataStepDefinitionConverter<U extends StepDefinition, T> extends UserRelatedStepDefinitionConverter<U, T> {

    public static final String PROCESS_VARIABLE = "processVariable";
    public static final String PROPERTY_TYPE = "propertyType";
    public static final String PROPERTY_VALUE_TYPE = "propertyValueType";
    public static final String META_DATA_MAPPING = "metaDataMapping";
    public static final String FORM_FIELD = "formField";
    public static final String FILE_PROPERTY = "fileProperty";

    /**
     * A null or empty list adds nothing. Otherwise one metaDataMapping element in the modeler
     * namespace is added per entry, in list order, so two entries give two elements.
     */
    protected void addFieldExtensionMetadataMappingXML(ServiceTask task, List<MetaPropertyRepresentation> metaDataColumnDefinitions) {

        if (metaDataColumnDefinitions != null && metaDataColumnDefinitions.size() > 0) {
            for (MetaPropertyRepresentation mapping : metaDataColumnDefinitions) {
                ExtensionElement extensionElement = new ExtensionElement();
                extensionElement.setNamespace("http://welvaren.com/modeler");
                extensionElement.setNamespacePrefix("modeler");
                extensionElement.setName(META_DATA_MAPPING);
                // Value type, property type and file property are always passed to the attribute
                // helper, even when null. Process variable and form field are added only when the
                // referenced object exists, using its id.
                addExtenionsAttributeToExtension(extensionElement, PROPERTY_VALUE_TYPE, mapping.getPropertyValueType());
                addExtenionsAttributeToExtension(extensionElement, PROPERTY_TYPE, mapping.getPropertyType());
                if (mapping.getProcessVariable() != null) {
                    addExtenionsAttributeToExtension(extensionElement, PROCESS_VARIABLE, mapping.getProcessVariable().getId());
                }
                if (mapping.getFormField() != null) {
                    addExtenionsAttributeToExtension(extensionElement, FORM_FIELD, mapping.getFormField().getId());
                }
                addExtenionsAttributeToExtension(extensionElement, FILE_PROPERTY, mapping.getFileProperty());

                task.addExtensionElement(extensionElement);
            }
        }
    }

}
