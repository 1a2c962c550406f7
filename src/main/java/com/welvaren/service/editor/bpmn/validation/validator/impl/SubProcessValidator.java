/*
 * Checks every sub process in the process, including event sub processes because they are
 * SubProcess instances. Each one gets the multi-instance check and an error when it has no
 * content. Expanded ones, told apart from collapsed ones by isCollapsedSubProcess, must also hold
 * a start event and an end event directly inside. Ordinary expanded ones may have only one start
 * event, and none with an event definition.
 */
package com.welvaren.service.editor.bpmn.validation.validator.impl;

import com.welvaren.model.editor.validation.ValidationError;
import com.welvaren.service.common.ErrorCodes;
import com.welvaren.service.editor.bpmn.validation.validator.EditorValidatorSettings;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.EndEvent;
import org.activiti.bpmn.model.EventSubProcess;
import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.StartEvent;
import org.activiti.bpmn.model.SubProcess;
import org.activiti.engine.impl.el.ExpressionManager;
import org.apache.commons.collections.CollectionUtils;

/**
 * Validate all sub processes defined
 *
 */
public class SubProcessValidator extends BaseProcessLevelEditorValidator {

    @Override
    protected void executeValidation(BpmnModel bpmnModel, ExpressionManager expressionManager,
            EditorValidatorSettings settings, org.activiti.bpmn.model.Process process, List<ValidationError> errors) {

        List<SubProcess> subProcesses = process.findFlowElementsOfType(SubProcess.class);

        if (CollectionUtils.isNotEmpty(subProcesses)) {
            for (SubProcess subProcess : subProcesses) {

                // Multi-instance checks run for every sub process, including collapsed or empty
                // ones, before any content check.
                validateMultiInstance(subProcess, settings, errors, process, bpmnModel);

                // An empty expanded sub process whose element collection is empty rather than null
                // collects three errors: no content here, then missing start and missing end from
                // validateStartEndEvents. An empty collapsed one gets only the collapsed error,
                // because the later checks are skipped.
                if (CollectionUtils.isEmpty(subProcess.getFlowElements())) {

                    if (CollectionUtils.isNotEmpty(subProcess.getExtensionElements().get("subprocess-id-missing"))) {
                        // 1. collapsed sub process marked with `subprocess-id-missing` and no content
                        addError(errors, ErrorCodes.SUBPROCESS_COLLAPSED_NO_CONTENT, process, subProcess);

                    } else if (CollectionUtils.isNotEmpty(subProcess.getExtensionElements().get("subprocess-id"))) {
                        // 2. collapsed sub process with a `subprocess-id` and no content
                        addError(errors, ErrorCodes.SUBPROCESS_COLLAPSED_NO_CONTENT, process, subProcess);

                    } else {
                        // 3. sub process expanded, so no `subprocess-id` present, and no content
                        addError(errors, ErrorCodes.SUBPROCESS_NO_CONTENT, process, subProcess);
                    }
                }

                if (!isCollapsedSubProcess(subProcess)) {
                	// Event sub processes are exempt here because their start events need
                	// definitions, which StartEventValidator checks.
                	if (!(subProcess instanceof EventSubProcess)) {
	                    // The false flag limits the count to start events directly inside this sub
	                    // process, so starts of nested sub processes do not add to it.
	                    List<StartEvent> startEvents = process.findFlowElementsInSubProcessOfType(subProcess, StartEvent.class, false);
	                    if (startEvents.size() > 1) {
	                        addError(errors, ErrorCodes.SUBPROCESS_MULTIPLE_START_EVENTS, process, subProcess);
	                    }
	                    for (StartEvent startEvent : startEvents) {
	                        if (!startEvent.getEventDefinitions().isEmpty()) {
	                            addError(errors, ErrorCodes.SUBPROCESS_START_EVENT_EVENT_DEFINITION_NOT_ALLOWED, process, startEvent);
	                        }
	                    }
                	}

                    validateStartEndEvents(subProcess, process, errors);
                }
            }
        }
    }

    /**
     * Only direct children count, so a null collection yields no error at all, while an empty one
     * yields both the missing-start and missing-end errors.
     */
    public void validateStartEndEvents(SubProcess subProcess, org.activiti.bpmn.model.Process process, List<ValidationError> errors) {
        boolean hasStartEvent = false;
        boolean hasEndEvent = false;

        Collection<FlowElement> flowElements = subProcess.getFlowElements();
        if (flowElements != null) {
            for (FlowElement flowElement : flowElements) {
                if (flowElement instanceof StartEvent) {
                    hasStartEvent = true;

                } else if (flowElement instanceof EndEvent) {
                    hasEndEvent = true;
                }
            }

            if (!hasStartEvent) {
                addError(errors, ErrorCodes.SUBPROCESS_DEFINITION_MISSING_START_EVENT, process, subProcess);
            }

            if (!hasEndEvent) {
                addError(errors, ErrorCodes.SUBPROCESS_DEFINITION_MISSING_END_EVENT, process, subProcess);
            }
        }
    }

    /**
     * A sub process counts as collapsed when it carries either marker, a subprocess-id or a
     * subprocess-id-missing extension element, and null is never collapsed.
     */
    public boolean isCollapsedSubProcess(SubProcess subProcess) {
        if (subProcess != null) {
            Map<String, List<ExtensionElement>> extensionElements = subProcess.getExtensionElements();
            return CollectionUtils.isNotEmpty(extensionElements.get("subprocess-id"))
                    || CollectionUtils.isNotEmpty(extensionElements.get("subprocess-id-missing"));
        }
        return false;
    }
}
