/*
 * Validates a Box publish service task by delegating to the shared PublishTaskValidator with a Box
 * error provider, so a missing account or content is reported with the Box error codes.
 */
package com.welvaren.service.editor.bpmn.validation.validator.impl;

import com.welvaren.model.editor.validation.ValidationError;

import java.util.List;

import org.activiti.bpmn.model.Process;
import org.activiti.bpmn.model.ServiceTask;

public class BoxPublishTaskValidator {

    private PublishTaskValidator publishTaskValidator;
    private BoxPublishErrorProvider publishErrorProvider = new BoxPublishErrorProvider();

    public BoxPublishTaskValidator(PublishTaskValidator publishTaskValidator) {
        this.publishTaskValidator = publishTaskValidator;
    }

    public List<ValidationError> validate(Process process, ServiceTask publishServiceTask) {
        // The same provider instance is reused for every call.
        return publishTaskValidator.validate(process, publishServiceTask, publishErrorProvider);
    }
}
