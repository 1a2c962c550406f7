/*
 * Turns an Alfresco action step from the kickstart model into an asynchronous Activiti ServiceTask
 * whose behavior class is AlfrescoActionActivityBehavior. createProcessArtifact builds the task
 * and adds field extensions for the publish-as type, the repository account and the user. It then
 * adds user extension elements, the input source field details, and request-mapping extension
 * elements for the node, action name and parameters. Finally it passes the task with the sequence
 * flow condition to addFlowElement and returns it. addRequestMapping bundles a JSON property name,
 * type and value into one request-mapping element.
 */
package com.welvaren.service.editor.kickstart.conversion.step;

import com.welvaren.editor.json.converter.user.AlfrescoActionUserElementInfo;
import com.welvaren.model.editor.kickstart.AlfrescoActionStepDefinition;
import com.welvaren.model.editor.kickstart.FlowCondition;
import com.welvaren.model.editor.kickstart.StepDefinition;
import com.welvaren.service.editor.kickstart.conversion.KickstartModelConversion;

import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.bpmn.model.ServiceTask;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class AlfrescoActionStepDefinitionConverter extends UserRelatedStepDefinitionConverter<AlfrescoActionStepDefinition, ServiceTask> {

    private static final String DELEGATE_EXPRESSION = "${activiti_alfrescoActionRestCallDelegate}";

    /**
     * One instance per converter, passed to addUserExtensionElements to describe which user
     * extension elements this step type gets.
     */
    private AlfrescoActionUserElementInfo userElementInfo = new AlfrescoActionUserElementInfo();

    @Override
    public Class<? extends StepDefinition> getHandledClass() {
        return AlfrescoActionStepDefinition.class;
    }

    @Override
    protected ServiceTask createProcessArtifact(AlfrescoActionStepDefinition stepDefinition,
                                                KickstartModelConversion conversion,
                                                FlowCondition sequenceFlowCondition) {

        // Only a null name falls back to "Alfresco Action"; an empty string is kept as the task
        // name.
        String serviceName = stepDefinition.getName() != null ? stepDefinition.getName() : "Alfresco Action";
        ServiceTask serviceTask = createAsyncServiceTask(stepDefinition, "com.welvaren.runtime.activiti.bean.AlfrescoActionActivityBehavior", serviceName);
        // A null or empty publish-as type is written as "process_initiator"; any other value is
        // copied as given.
        addFieldExtension("publishAsType", StringUtils.isEmpty(stepDefinition.getPublishAsType()) ? "process_initiator" : stepDefinition.getPublishAsType(), serviceTask);

        // add alfresco account details
        if (stepDefinition.getAccount() != null) {
            // Id and name are checked separately, so an account with only a name yields only
            // repositoryName.
            if (StringUtils.isNotEmpty(stepDefinition.getAccount().getId())) {
                addFieldExtension("repository", stepDefinition.getAccount().getId(), serviceTask);
            }
            if (StringUtils.isNotEmpty(stepDefinition.getAccount().getName())) {
                addFieldExtension("repositoryName", stepDefinition.getAccount().getName(), serviceTask);
            }
        }

        // add userId if set
        if (!StringUtils.isEmpty(stepDefinition.getUser())) {
            addFieldExtension("repositoryUserId", stepDefinition.getUser(), serviceTask);
        }

        if (!StringUtils.isEmpty(stepDefinition.getUserName())) {
            // add username if set
            addFieldExtension("userName", stepDefinition.getUserName(), serviceTask);
        }

        // add user extension elements
        addUserExtensionElements(stepDefinition, serviceTask, userElementInfo);

        // If a user field is used, we need to load the user id from there through an expression
        if (stepDefinition.getUserField() != null) {
            // The value is an expression resolved at run time. For user field id "approver" it is
            // ${userInfoBean.getUserIdFromField('approver', execution)}. It is added after any
            // literal repositoryUserId taken from getUser(), so both entries can end up on the
            // task.
            addFieldExtensionExpression("repositoryUserId", "${userInfoBean.getUserIdFromField('" + stepDefinition.getUserField().getId() + "', execution)}", serviceTask);
        }

        // The three field extensions and the node mapping all depend on the input source field
        // being set. Its id, name and type are passed without emptiness checks.
        if (stepDefinition.getInputSourceField() != null) {
            addFieldExtension("inputSourceFieldId", stepDefinition.getInputSourceField().getId(), serviceTask);
            addFieldExtension("inputSourceFieldName", stepDefinition.getInputSourceField().getName(), serviceTask);
            addFieldExtension("inputSourceFieldType", stepDefinition.getInputSourceField().getType(), serviceTask);
            addRequestMapping("actionedUponNode", "string", "workspace://SpacesStore/${" + stepDefinition.getInputSourceField().getId() + "}", serviceTask);
        }

        // add action name if set
        if (!StringUtils.isEmpty(stepDefinition.getActionName())) {
            addRequestMapping("actionDefinitionName", "string", stepDefinition.getActionName(), serviceTask);
        }

        // add params if set
        if (!StringUtils.isEmpty(stepDefinition.getActionParams())) {
            // The parameters are passed through as the stored string and typed "object", unlike
            // the two "string" mappings.
            addRequestMapping("parameterValues", "object", stepDefinition.getActionParams(), serviceTask);
        }

        // Called last so the task already carries all its extensions when it is handed to the
        // conversion. The true flag and the flow condition are forwarded unchanged.
        addFlowElement(conversion, serviceTask, true, sequenceFlowCondition);
        return serviceTask;
    }

    /**
     * Each call asks addExtensionElement for one request-mapping element and sets its key, type
     * ("string" or "object") and value. Repeated names therefore produce separate elements and do
     * not overwrite one another.
     */
    private void addRequestMapping(String name, String type, String value, ServiceTask serviceTask) {

        ExtensionElement element = addExtensionElement("request-mapping", serviceTask);
        addExtensionAttribute(element, "jsonPropertyName", name);
        addExtensionAttribute(element, "jsonPropertyType", type);
        addExtensionAttribute(element, "jsonPropertyValue", value);
    }
}
