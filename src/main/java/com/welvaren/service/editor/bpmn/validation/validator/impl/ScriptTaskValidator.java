/*
 * Reports problems with the script tasks of a process: settings can mark tasks as not allowed, and
 * each task needs a script and a script format. Disallowed tasks go through
 * addDeploymentValidationIssue together with the model and settings. A missing script or format
 * goes through addError.
 */
package com.welvaren.service.editor.bpmn.validation.validator.impl;

import com.welvaren.model.editor.validation.ValidationError;
import com.welvaren.service.common.ErrorCodes;
import com.welvaren.service.editor.bpmn.validation.validator.EditorValidatorSettings;

import java.util.List;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.ScriptTask;
import org.activiti.engine.impl.el.ExpressionManager;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Performs validation related to script tasks
 */
public class ScriptTaskValidator extends BaseProcessLevelEditorValidator {

  @Override
  protected void executeValidation(BpmnModel bpmnModel, ExpressionManager expressionManager, EditorValidatorSettings settings, org.activiti.bpmn.model.Process process, List<ValidationError> errors) {
    List<ScriptTask> scriptTasks = process.findFlowElementsOfType(ScriptTask.class);

    // When this settings key is enabled, each script task found is flagged, whatever its format.
    if (settings.isValidatorEnabled("validator.editor.bpmn.disable.scripttask") && CollectionUtils.isNotEmpty(scriptTasks)) {
      for (ScriptTask scriptTask : scriptTasks) {
        addDeploymentValidationIssue(ErrorCodes.SCRIPTTASK_NOT_ALLOWED, errors, settings, process, scriptTask, bpmnModel);
      }
    }

    if (CollectionUtils.isNotEmpty(scriptTasks)) {
      for (ScriptTask scriptTask : scriptTasks) {
        if (StringUtils.isEmpty(scriptTask.getScript())) {
          addError(errors, ErrorCodes.SCRIPT_TASK_MISSING_SCRIPT, process, scriptTask);
        }
        
        if (StringUtils.isEmpty(scriptTask.getScriptFormat())) {
          addError(errors, ErrorCodes.SCRIPTTASK_NO_SCRIPTFORMAT, process, scriptTask);
        } else {
          
          // The format is trimmed and compared ignoring case, so " Groovy " matches. With both
          // keys enabled, such a task gets SCRIPTTASK_NOT_ALLOWED twice.
          if ("groovy".equalsIgnoreCase(scriptTask.getScriptFormat().trim())) {
            if(settings.isValidatorEnabled("validator.editor.bpmn.disable.scripttask.groovy")) {
              addDeploymentValidationIssue(ErrorCodes.SCRIPTTASK_NOT_ALLOWED, errors, settings, process, scriptTask, bpmnModel);
            }
          }
        }
      }
    }
  }
}
