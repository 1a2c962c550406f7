/*
 * Checks the field declarations of tasks that call out to mail or a shell and adds errors to the
 * caller's list through the base validator helpers. Each method walks the task's field extensions
 * once and notes which required fields carry a value. It reports what is missing after the loop,
 * so a task that lacks several things gets one error per missing item. A field counts as set when
 * either its string value or its expression is non-empty. Subclasses call the method that fits the
 * task type and pass the task's own field list.
 */
package com.welvaren.service.editor.bpmn.validation.validator.impl;

import com.welvaren.model.editor.validation.ValidationError;
import com.welvaren.service.common.ErrorCodes;

import java.util.List;

import org.activiti.bpmn.model.FieldExtension;
import org.activiti.bpmn.model.Process;
import org.activiti.bpmn.model.TaskWithFieldExtensions;
import org.apache.commons.lang3.StringUtils;

/**
 * Base of the validators of tasks that call out (mail, shell, content and metadata tasks): checks
 * the field declarations those task types need.
 */
public abstract class ExternalInvocationTaskValidator extends BaseProcessLevelEditorValidator {

    /** A mail task needs a "to" field, and a text or html body. */
    protected void validateFieldDeclarationsForEmail(Process process, TaskWithFieldExtensions task, List<FieldExtension> fieldExtensions,
            List<ValidationError> errors) {
        boolean toDefined = false;
        boolean textOrHtmlDefined = false;
        for (FieldExtension fieldExtension : fieldExtensions) {
            String name = fieldExtension.getFieldName();
            // An expression alone is enough, so a to field holding only an expression passes even
            // though it has no literal address.
            boolean hasValue = StringUtils.isNotEmpty(fieldExtension.getStringValue()) || StringUtils.isNotEmpty(fieldExtension.getExpression());
            if ("to".equals(name) && hasValue) {
                toDefined = true;
            }
            // Any one of the four body fields with a value is enough; the literal and variable
            // forms are not told apart.
            if (("text".equals(name) || "html".equals(name) || "textVar".equals(name) || "htmlVar".equals(name)) && hasValue) {
                textOrHtmlDefined = true;
            }
        }
        // This is checked after the loop, so several empty or duplicate to fields still give at
        // most one error.
        if (!toDefined) {
            addError(errors, ErrorCodes.MAIL_TASK_INVALID_TO, process, task);
        }
        if (!textOrHtmlDefined) {
            addError(errors, "mail-task-no-content", process, task, "Mail task has no text or html content");
        }
    }

    /** A shell task needs a command, and the wait, redirect and clean flags are true or false. */
    protected void validateFieldDeclarationsForShell(Process process, TaskWithFieldExtensions task, List<FieldExtension> fieldExtensions,
            List<ValidationError> errors) {
        boolean commandDefined = false;
        for (FieldExtension fieldExtension : fieldExtensions) {
            String name = fieldExtension.getFieldName();
            String value = fieldExtension.getStringValue();
            if ("command".equals(name) && (StringUtils.isNotEmpty(value) || StringUtils.isNotEmpty(fieldExtension.getExpression()))) {
                commandDefined = true;
            }
            // Only literal values are checked. A null string value, such as a flag given only as
            // an expression, passes. The comparison ignores case, so TRUE and False pass while yes
            // fails. Each bad flag field adds its own error inside the loop, so duplicates give
            // duplicate errors.
            if (("wait".equals(name) || "redirectError".equals(name) || "cleanEnv".equals(name))
                    && value != null && !"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
                addError(errors, "shell-task-invalid-flag", process, task, "Shell task flag " + name + " must be true or false");
            }
        }
        // A command given only as an expression counts as defined.
        if (!commandDefined) {
            addError(errors, "shell-task-no-command", process, task, "Shell task has no command");
        }
    }
}
