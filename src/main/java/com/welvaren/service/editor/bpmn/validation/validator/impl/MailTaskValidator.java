/*
 * Checks the address fields of mail service tasks, including those inside sub-processes. Service
 * tasks of type "mail" that have field extensions are selected, and each field is dispatched by
 * name. Fields named to, from, cc or bcc that carry a literal string value are validated through
 * EmailUtil, and from must also pass the single-address check. Fields with other names, or with no
 * string value, are not checked.
 */
package com.welvaren.service.editor.bpmn.validation.validator.impl;

import com.welvaren.model.editor.validation.ValidationError;
import com.welvaren.service.common.ErrorCodes;
import com.welvaren.service.editor.bpmn.validation.validator.EditorValidatorSettings;
import com.welvaren.service.editor.bpmn.validation.validator.ProcessLevelEditorValidator;
import com.welvaren.util.EmailUtil;

import java.util.List;
import java.util.stream.Collectors;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.FieldExtension;
import org.activiti.bpmn.model.Process;
import org.activiti.bpmn.model.ServiceTask;
import org.activiti.bpmn.model.Task;
import org.activiti.engine.impl.el.ExpressionManager;

public class MailTaskValidator extends ProcessLevelEditorValidator {

    @Override
    protected void executeValidation(BpmnModel bpmnModel, ExpressionManager expressionManager, EditorValidatorSettings settings,
                                     Process process, List<ValidationError> errors) {
        // Passing true makes the search descend into sub-processes.
        List<ServiceTask> serviceTasks = process.findFlowElementsOfType(ServiceTask.class, true);

        if (serviceTasks == null || serviceTasks.isEmpty())
            return;

        // Tasks without field extensions are dropped so that the loop below can iterate their
        // fields directly.
        serviceTasks = serviceTasks.stream()
                .filter(task -> "mail".equals(task.getType()))
                .filter(task -> task.getFieldExtensions() != null)
                .collect(Collectors.toList());

        for (ServiceTask serviceTask : serviceTasks) {

            List<FieldExtension> fieldExtensions = serviceTask.getFieldExtensions();
            for(FieldExtension fieldExtension : fieldExtensions)
                validateMailFields(fieldExtension,errors,process,serviceTask);
        }
    }

    private void validateMailFields(FieldExtension extension, List<ValidationError> errors, Process process, Task task){

        String value = extension.getStringValue();
        String expression = extension.getExpression();

        // Each field adds at most one error, so a task with both a bad to and a bad cc gets two
        // errors.
        switch (extension.getFieldName()){
            case "to":
                if(invalidEmail(value,expression))
                    addError(errors, ErrorCodes.MAIL_TASK_INVALID_TO, process, task);
                break;
            case "from":
                if(invalidEmail(value, expression) || containsMultipleEmails(value, expression))
                    addError(errors, ErrorCodes.MAIL_TASK_INVALID_FROM, process, task);
                break;
            case "cc":
                if(invalidEmail(value, expression))
                    addError(errors, ErrorCodes.MAIL_TASK_INVALID_CC, process, task);
                break;
            case "bcc":
                if(invalidEmail(value, expression))
                    addError(errors, ErrorCodes.MAIL_TASK_INVALID_BCC, process, task);
                break;
            default:
        }
    }

    /**
     * A null string value counts as valid; otherwise EmailUtil must accept the whole string.
     */
    private boolean invalidEmail(String emailsString, String expression){
        return emailsString != null && !EmailUtil.validEmails(emailsString);
    }

    /**
     * True when a literal from value fails EmailUtil's single-address test; a null value passes.
     */
    private boolean containsMultipleEmails(String emailString, String expression){
        return emailString != null && !EmailUtil.containsOneEmail(emailString);
    }
}
