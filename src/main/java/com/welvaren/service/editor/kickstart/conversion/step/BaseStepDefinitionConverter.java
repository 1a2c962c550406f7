/*
 * Supplies the shared steps every step converter uses to turn one step into BPMN elements.
 * convertStepDefinition casts the step to the converter's step type and calls the subclass's
 * createProcessArtifact. That method builds its elements with the service task, extension and
 * field helpers here and then places them through addFlowElement. Placement reads and updates the
 * conversion's last activity and current container, so the order in which a subclass calls
 * addFlowElement sets the order of the chain.
 */
package com.welvaren.service.editor.kickstart.conversion.step;

import com.welvaren.model.editor.kickstart.FlowCondition;
import com.welvaren.model.editor.kickstart.StepDefinition;
import com.welvaren.service.editor.kickstart.conversion.KickstartModelConversion;
import com.welvaren.service.editor.kickstart.conversion.StepConverterUtil;
import com.welvaren.service.editor.kickstart.conversion.StepDefinitionConverter;

import org.activiti.bpmn.model.BaseElement;
import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.bpmn.model.FieldExtension;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.ImplementationType;
import org.activiti.bpmn.model.ServiceTask;

/**
 * Base of the step converters: the step becomes a flow element of the conversion's current
 * container, joined by a sequence flow to the activity converted before it. Extension elements
 * and attributes go into the modeler namespace.
 */
public abstract class BaseStepDefinitionConverter<U extends StepDefinition, T> implements StepDefinitionConverter<U, T> {

    @Override
    @SuppressWarnings("unchecked")
    public T convertStepDefinition(StepDefinition stepDefinition, KickstartModelConversion conversion, FlowCondition condition) {
        // The cast is unchecked; the factory's lookup by handled class is what makes the step
        // match U.
        return createProcessArtifact((U) stepDefinition, conversion, condition);
    }

    protected abstract T createProcessArtifact(U stepDefinition, KickstartModelConversion conversion, FlowCondition sequenceFlowCondition);

    /**
     * Async class-based task, whose implementation is a fully qualified class name.
     */
    protected ServiceTask createAsyncServiceTask(StepDefinition stepDefinition, String className, String name) {
        return createServiceTask(stepDefinition, ImplementationType.IMPLEMENTATION_TYPE_CLASS, className, name, true);
    }

    protected ServiceTask createAsyncDelegateExpressionServiceTask(StepDefinition stepDefinition, String expression, String name) {
        return createServiceTask(stepDefinition, ImplementationType.IMPLEMENTATION_TYPE_DELEGATEEXPRESSION, expression, name, true);
    }

    protected ServiceTask createSyncDelegateExpressionServiceTask(StepDefinition stepDefinition, String expression, String name) {
        return createServiceTask(stepDefinition, ImplementationType.IMPLEMENTATION_TYPE_DELEGATEEXPRESSION, expression, name, false);
    }

    /**
     * Id and documentation come from the step and the name from the caller. The task is only built
     * here, not placed, so callers add fields and extensions before addFlowElement.
     */
    protected ServiceTask createServiceTask(StepDefinition stepDefinition, String implementationType, String implementation,
            String name, boolean async) {
        ServiceTask serviceTask = new ServiceTask();
        serviceTask.setId(stepDefinition.getId());
        serviceTask.setName(name);
        serviceTask.setDocumentation(stepDefinition.getDescription());
        serviceTask.setImplementationType(implementationType);
        serviceTask.setImplementation(implementation);
        serviceTask.setAsynchronous(async);
        return serviceTask;
    }

    /**
     * Adds the element to the current container and a flow (with the condition) from the last
     * activity, if there is one. With updateLastActivity (and tracking enabled on the conversion)
     * the element becomes the last activity.
     */
    protected void addFlowElement(KickstartModelConversion conversion, FlowElement flowElement, boolean updateLastActivity, FlowCondition condition) {
        conversion.getFlowElementsContainer().addFlowElement(flowElement);
        // The flow is added even when updateLastActivity is false, so such an element hangs off
        // the current last activity without moving it.
        if (conversion.getLastActivityId() != null) {
            addSequenceFlow(conversion, conversion.getLastActivityId(), flowElement.getId(), condition);
        }
        // Both the argument and the conversion-wide flag must be true for the element to become
        // the predecessor of the next step.
        if (updateLastActivity && conversion.isUpdateLastActivityEnabled()) {
            conversion.setLastActivityId(flowElement.getId());
        }
    }

    protected void addSequenceFlow(KickstartModelConversion conversion, String sourceActivityId, String targetActivityId, FlowCondition condition) {
        StepConverterUtil.createSequenceFlow(conversion, sourceActivityId, targetActivityId, condition);
    }

    /**
     * Each call appends a new element, so adding the same name twice gives two extension elements.
     */
    protected ExtensionElement addExtensionElement(String name, BaseElement element) {
        ExtensionElement extensionElement = new ExtensionElement();
        extensionElement.setNamespace(StepConverterUtil.NAMESPACE);
        extensionElement.setNamespacePrefix("modeler");
        extensionElement.setName(name);
        element.addExtensionElement(extensionElement);
        return extensionElement;
    }

    protected ExtensionElement addExtensionElement(String name, String value, BaseElement element) {
        ExtensionElement extensionElement = addExtensionElement(name, element);
        extensionElement.setElementText(value);
        return extensionElement;
    }

    protected void addExtensionAttribute(ExtensionElement element, String name, String value) {
        StepConverterUtil.addExtensionsAttributeToExtension(element, name, value);
    }

    /**
     * Behaves exactly like addExtensionAttribute.
     */
    protected void addExtenionsAttributeToExtension(ExtensionElement element, String name, String value) {
        StepConverterUtil.addExtensionsAttributeToExtension(element, name, value);
    }

    /**
     * Field extensions are appended to the task's list, so their order follows the call order. A
     * field built here has neither value nor expression until the caller sets one.
     */
    protected FieldExtension addFieldExtension(String name, ServiceTask serviceTask) {
        FieldExtension fieldExtension = new FieldExtension();
        fieldExtension.setFieldName(name);
        serviceTask.getFieldExtensions().add(fieldExtension);
        return fieldExtension;
    }

    protected FieldExtension addFieldExtension(String name, String value, ServiceTask serviceTask) {
        FieldExtension fieldExtension = addFieldExtension(name, serviceTask);
        fieldExtension.setStringValue(value);
        return fieldExtension;
    }

    /**
     * Sets only the expression and leaves the string value unset; the mail and shell checks count
     * such a field as set.
     */
    protected FieldExtension addFieldExtensionExpression(String name, String expression, ServiceTask serviceTask) {
        FieldExtension fieldExtension = addFieldExtension(name, serviceTask);
        fieldExtension.setExpression(expression);
        return fieldExtension;
    }
}
