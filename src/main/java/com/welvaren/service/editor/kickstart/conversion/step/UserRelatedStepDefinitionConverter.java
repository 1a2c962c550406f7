/*
 * Abstract base for step converters that attach user details to a task. addUserExtensionElements
 * copies the user's name, email and external id onto the task as extension elements.
 */
package com.welvaren.service.editor.kickstart.conversion.step;

import com.welvaren.editor.json.converter.user.UserElementInfo;
import com.welvaren.model.editor.kickstart.StepDefinition;
import com.welvaren.model.editor.kickstart.UserRelatedStepDefinition;

import org.activiti.bpmn.model.TaskWithFieldExtensions;
import org.apache.commons.lang3.StringUtils;

public abstract class UserRelatedStepDefinitionConverter<U extends StepDefinition, T> extends BaseStepDefinitionConverter<U, T> {

    /**
     * Keys come from the descriptors of the given UserElementInfo, so each caller chooses the XML
     * names. A value is written only when it is non-empty, so a user with just an email yields one
     * element.
     */
    protected void addUserExtensionElements(UserRelatedStepDefinition stepDefinition, TaskWithFieldExtensions serviceTask,
            UserElementInfo userElementInfo) {

        if (StringUtils.isNotEmpty(stepDefinition.getUserName())) {
            addExtensionElement(userElementInfo.getFullUserNameDescriptor().getXmlKey(), stepDefinition.getUserName(), serviceTask);
        }
        if (StringUtils.isNotEmpty(stepDefinition.getUserEmail())) {
            addExtensionElement(userElementInfo.getEmailDescriptor().getXmlKey(), stepDefinition.getUserEmail(), serviceTask);
        }
        if (StringUtils.isNotEmpty(stepDefinition.getUserExternalId())) {
            addExtensionElement(userElementInfo.getExternalIdDescriptor().getXmlKey(), stepDefinition.getUserExternalId(), serviceTask);
        }
        
    }

}
