/*
 * Checks an action service task and returns one error for each missing piece, plus whatever the
 * shared specific-user check reports. Field extensions supply the publish-as choice and the
 * repository. The request-mapping extension elements supply the input node and the action name,
 * and the flags gathered in these two passes decide which errors get added.
 */
package com.welvaren.service.editor.bpmn.validation.validator.impl.alfresco;

import com.welvaren.editor.json.converter.user.UserElementInfo;
import com.welvaren.model.editor.validation.ValidationError;
import com.welvaren.runtime.activiti.bean.userlookup.AlfrescoActionUserErrorProvider;
import com.welvaren.service.common.ErrorCodes;
import com.welvaren.service.editor.bpmn.validation.validator.ErrorBuilder;
import com.welvaren.service.editor.bpmn.validation.validator.impl.SpecificUserValidator;

import java.util.ArrayList;
import java.util.List;

import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.bpmn.model.FieldExtension;
import org.activiti.bpmn.model.ServiceTask;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class AlfrescoActionValidator {

    private UserElementInfo userElementInfo;
    private SpecificUserValidator specificUserValidator;
    private ErrorBuilder errorBuilder;

    public AlfrescoActionValidator(UserElementInfo userElementInfo,
                                   SpecificUserValidator specificUserValidator,
                                   ErrorBuilder errorBuilder) {
        this.userElementInfo = userElementInfo;
        this.specificUserValidator = specificUserValidator;
        this.errorBuilder = errorBuilder;
    }

    /**
     * A new list is built on each call, so an empty result means the task passed. Errors come out
     * in a fixed order: specific-user errors, then missing repository, missing content and missing
     * action.
     */
    public List<ValidationError> validate(org.activiti.bpmn.model.Process process, ServiceTask serviceTask) {
        List<ValidationError> errors = new ArrayList<>();
        boolean publishAsUser = false;
        boolean repositoryPresent = false;
        boolean inputSourcePresent = false;
        boolean actionNamePresent = false;

        if (CollectionUtils.isNotEmpty(serviceTask.getFieldExtensions())) {
            for (FieldExtension extension : serviceTask.getFieldExtensions()) {
                if (StringUtils.equals("publishAsType", extension.getFieldName())) {
                    // The flag is reassigned on every match, so the last publishAsType field wins;
                    // "user" followed by any other value leaves it false.
                    publishAsUser = "user".equals(extension.getStringValue());
                }

                if (StringUtils.equals("repository", extension.getFieldName())) {
                    // Only the field name is checked, so a repository field counts as present
                    // whatever its value.
                    repositoryPresent = true;
                }
            }
        }

        if (serviceTask.getExtensionElements().size() > 0) {
            // Only the list under the request-mapping key is read, and a task without that key
            // leaves both the content and action flags false.
            List<ExtensionElement> elements = serviceTask.getExtensionElements().get("request-mapping");
            if (CollectionUtils.isNotEmpty(elements)) {
                for (ExtensionElement element : elements) {
                    // An element counts only when its jsonPropertyName attribute in the modeler
                    // namespace matches and its jsonPropertyValue is non-blank, so a
                    // whitespace-only value still triggers the matching error.
                    if (StringUtils.equals("actionedUponNode", element.getAttributeValue("http://welvaren.com/modeler", "jsonPropertyName"))
                            && StringUtils.isNotBlank(element.getAttributeValue("http://welvaren.com/modeler", "jsonPropertyValue"))) {
                        inputSourcePresent = true;
                    }

                    if (StringUtils.equals("actionDefinitionName", element.getAttributeValue("http://welvaren.com/modeler", "jsonPropertyName"))
                            && StringUtils.isNotBlank(element.getAttributeValue("http://welvaren.com/modeler", "jsonPropertyValue"))) {
                        actionNamePresent = true;
                    }
                }
            }
        }

        if (publishAsUser) {
            errors.addAll(specificUserValidator.validate(userElementInfo, serviceTask, process, new AlfrescoActionUserErrorProvider()));
        }

        // Example: a task with only a repository field and no request mappings gets two errors, no
        // content and no action.
        if (!repositoryPresent) {
            errors.add(errorBuilder.buildError(ErrorCodes.ALFRESCO_ACTION_TASK_NO_REPOSITORY, process, serviceTask));
        }

        if (!inputSourcePresent) {
            errors.add(errorBuilder.buildError(ErrorCodes.ALFRESCO_ACTION_TASK_NO_CONTENT, process, serviceTask));
        }

        if (!actionNamePresent) {
            errors.add(errorBuilder.buildError(ErrorCodes.ALFRESCO_ACTION_TASK_NO_ACTION, process, serviceTask));
        }

        return errors;
    }
}
