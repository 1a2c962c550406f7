/*
 * Validates a Google Drive publish service task by delegating to the shared PublishTaskValidator
 * together with the Google Drive error provider, so the generic checks report Google
 * Drive-specific error codes.
 */
package com.welvaren.service.editor.bpmn.validation.validator.impl;

import com.welvaren.model.editor.validation.ValidationError;

import java.util.List;

import org.activiti.bpmn.model.Process;
import org.activiti.bpmn.model.ServiceTask;

public class GoogleDrivePublishTaskValidator {

    private PublishTaskValidator publishTaskValidator;

    /**
     * One provider instance is created per validator and reused on every call.
     */
    private GoogleDrivePublishErrorProvider googleDrivePublishErrorProvider = new GoogleDrivePublishErrorProvider();

    public GoogleDrivePublishTaskValidator(PublishTaskValidator publishTaskValidator) {
        this.publishTaskValidator = publishTaskValidator;
    }

    /**
     * Returns the delegate's error list for this task as it is.
     */
    public List<ValidationError> validate(Process process, ServiceTask serviceTask) {
        return publishTaskValidator.validate(process, serviceTask, googleDrivePublishErrorProvider);
    }

}
