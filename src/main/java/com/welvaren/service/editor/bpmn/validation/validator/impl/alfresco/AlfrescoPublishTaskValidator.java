/*
 * Checks a publish service task by scanning its field extensions once into six flags. It then adds
 * errors for an incomplete destination, for the specific-user check when publishing as a user, and
 * for a missing content source. Errors come out in that order, and the list is empty when all
 * checks pass.
 */
package com.welvaren.service.editor.bpmn.validation.validator.impl.alfresco;

import com.welvaren.editor.json.converter.user.UserElementInfo;
import com.welvaren.model.editor.validation.ValidationError;
import com.welvaren.runtime.activiti.bean.userlookup.AlfrescoPublishUserErrorCodeProvider;
import com.welvaren.service.common.ErrorCodes;
import com.welvaren.service.editor.bpmn.validation.EditorProcessValidationError;
import com.welvaren.service.editor.bpmn.validation.validator.ErrorBuilder;
import com.welvaren.service.editor.bpmn.validation.validator.impl.SpecificUserValidator;

import java.util.ArrayList;
import java.util.List;

import org.activiti.bpmn.model.FieldExtension;
import org.activiti.bpmn.model.ServiceTask;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class AlfrescoPublishTaskValidator {

    private ErrorBuilder errorBuilder;
    private UserElementInfo userElementInfo;
    private SpecificUserValidator specificUserValidator;

    public AlfrescoPublishTaskValidator(ErrorBuilder errorBuilder,
            UserElementInfo userElementInfo, SpecificUserValidator specificUserValidator) {
        this.errorBuilder = errorBuilder;
        this.userElementInfo = userElementInfo;
        this.specificUserValidator = specificUserValidator;
    }

    public List<ValidationError> validate(org.activiti.bpmn.model.Process process, ServiceTask serviceTask) {
        List<ValidationError> errors = new ArrayList<>();
        boolean accountPresent = false;
        boolean networkPresent = false;
        boolean sitePresent = false;
        boolean publishAsUser = false;
        boolean isProcessContentSource = false;
        boolean contentContainerPresent = false;

        if (CollectionUtils.isNotEmpty(serviceTask.getFieldExtensions())) {
            for (FieldExtension extension : serviceTask.getFieldExtensions()) {
                // This presence check and the ones below look only at the field name, so a field
                // with an empty value still counts.
                if (StringUtils.equals("account", extension.getFieldName())) {
                    accountPresent = true;
                }

                if (StringUtils.equals("network", extension.getFieldName())) {
                    networkPresent = true;
                }

                if (StringUtils.equals("site", extension.getFieldName())) {
                    sitePresent = true;
                }

                if (StringUtils.equals("publishAsType", extension.getFieldName())) {
                    publishAsUser = "user".equals(extension.getStringValue());
                }

                if (StringUtils.equals("contentContainer", extension.getFieldName())) {
                    contentContainerPresent = true;
                }

                if (StringUtils.equals("contentSource", extension.getFieldName())) {
                    // As with publishAsType, the last contentSource field decides, and any value
                    // other than "process" leaves the task needing a content container.
                    isProcessContentSource = "process".equals(extension.getStringValue());
                }
            }
        }

        // A site is required, along with at least one of account or network. Account plus site
        // passes, while network alone or site alone adds this error.
        if (!(accountPresent || networkPresent) || !sitePresent) {
            String longMessage = ErrorCodes.ALFRESCO_PUBLISH_TASK_NOT_COMPLETE.getMessage();
            String shortMessage = ErrorCodes.ALFRESCO_PUBLISH_TASK_NOT_COMPLETE.getCode();

            // Uses the string overload, passing the error code as the short message and the
            // error's message text as the long one.
            EditorProcessValidationError error = errorBuilder.buildError(shortMessage, process, serviceTask, longMessage);
            errors.add(error);
        }

        if (publishAsUser) {
            errors.addAll(specificUserValidator.validate(userElementInfo, serviceTask, process, new AlfrescoPublishUserErrorCodeProvider()));
        }

        // A process content source or any contentContainer field satisfies the content rule, so
        // both must be absent for this error.
        if (!isProcessContentSource && !contentContainerPresent) {
            errors.add(errorBuilder.buildError(ErrorCodes.ALFRESCO_PUBLISH_TASK_NO_CONTENT, process, serviceTask));
        }

        return errors;
    }
}
