/*
 * Shared check for the metadata task validators: validate reads the publishAsType field extension
 * and, only when it equals user, hands off to the specific-user validator with the provider that
 * the subclass returns from getErrorCodeProvider.
 */
package com.welvaren.service.editor.bpmn.validation.validator.impl.alfresco;

import com.welvaren.editor.json.converter.user.UserElementInfo;
import com.welvaren.model.editor.validation.ValidationError;
import com.welvaren.runtime.activiti.bean.userlookup.SpecificUserErrorCodeProvider;
import com.welvaren.service.editor.bpmn.validation.validator.impl.SpecificUserValidator;

import java.util.ArrayList;
import java.util.List;

import org.activiti.bpmn.model.FieldExtension;
import org.activiti.bpmn.model.ServiceTask;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class AlfrescoMetadataValidator {

    private UserElementInfo userElementInfo;
    private SpecificUserValidator specificUserValidator;

    public AlfrescoMetadataValidator(UserElementInfo userElementInfo, SpecificUserValidator specificUserValidator) {
        this.userElementInfo = userElementInfo;
        this.specificUserValidator = specificUserValidator;
    }

    /**
     * Returns an empty list when there are no field extensions or when publishAsType is missing or
     * not user; no other setting of the task is checked.
     */
    public List<ValidationError> validate(org.activiti.bpmn.model.Process process, ServiceTask serviceTask) {
        List<ValidationError> errors = new ArrayList<>();
        boolean publishAsUser = false;

        if (CollectionUtils.isNotEmpty(serviceTask.getFieldExtensions())) {
            for (FieldExtension extension : serviceTask.getFieldExtensions()) {
                if (StringUtils.equals("publishAsType", extension.getFieldName())) {
                    // The last publishAsType field wins, since the flag is reassigned on each
                    // match.
                    publishAsUser = "user".equals(extension.getStringValue());
                }
            }
        }

        if (publishAsUser) {
            errors.addAll(specificUserValidator.validate(userElementInfo, serviceTask, process, getErrorCodeProvider()));
        }

        return errors;
    }

    /**
     * Subclasses supply the error codes that the specific-user validator uses for its messages.
     */
    protected abstract SpecificUserErrorCodeProvider getErrorCodeProvider();
}
