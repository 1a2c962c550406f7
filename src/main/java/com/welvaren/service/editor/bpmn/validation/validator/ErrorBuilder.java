/*
 * Builds editor validation errors, always marked as non-warnings, from a problem key, the process,
 * the offending element and a description. For an element that is not a direct child of the
 * process, it climbs through subprocesses carrying a "subprocess-id" extension element. It reports
 * the outermost one it reaches as the activity and keeps the element itself as the source.
 */
package com.welvaren.service.editor.bpmn.validation.validator;

import com.welvaren.service.common.ErrorCodes;
import com.welvaren.service.editor.bpmn.validation.EditorProcessValidationError;

import java.util.List;
import java.util.Map;

import org.activiti.bpmn.model.BaseElement;
import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.Process;
import org.activiti.bpmn.model.SubProcess;
import org.apache.commons.collections.CollectionUtils;

public class ErrorBuilder {

    public EditorProcessValidationError buildError(String problem,
                                             Process process,
                                             BaseElement baseElement,
                                             String description) {
        EditorProcessValidationError error = new EditorProcessValidationError();
        error.setWarning(false);
        if (process != null) {
            error.setProcessDefinitionId(process.getId());
            error.setProcessDefinitionName(process.getName());
        }
        
        if (baseElement != null) {
            error.setXmlLineNumber(baseElement.getXmlRowNumber());
            error.setXmlColumnNumber(baseElement.getXmlColumnNumber());
        }
        
        error.setProblem(problem);
        error.setDefaultDescription(description);

        if (baseElement instanceof FlowElement) {
            FlowElement flowElement = (FlowElement) baseElement;
            error.setActivityId(flowElement.getId());
            error.setActivityName(flowElement.getName());

            // Only reached for elements the process does not hold directly; an element found at
            // top level keeps its own id and name as the activity.
            if (process != null && process.getFlowElement(flowElement.getId()) == null) {
                List<SubProcess> subProcesses = process.findFlowElementsOfType(SubProcess.class);
                SubProcess rootSubProcess = getRootSubProcess(flowElement, subProcesses, process);
                // With no matching subprocess, the activity fields stay on the element itself and
                // no source fields are set.
                if (rootSubProcess != null) {
                    error.setActivityId(rootSubProcess.getId());
                    error.setActivityName(rootSubProcess.getName());
                    error.setSourceActivityId(flowElement.getId());
                    error.setSourceActivityName(flowElement.getName());
                }
            }
        }

        return error;
    }

    /**
     * Takes the first listed subprocess that has a non-empty "subprocess-id" extension and finds
     * the element by id. If that subprocess is not itself top-level, the method recurses on it and
     * falls back to it when nothing encloses it. Example: task T sits in flagged B, B in flagged
     * A, and A in the process; T finds B, B finds A, A is top-level, so A is returned.
     */
    protected SubProcess getRootSubProcess(FlowElement flowElement, List<SubProcess> subProcesses, Process process) {
        SubProcess rootSubProcess = null;
        if (CollectionUtils.isNotEmpty(subProcesses)) {
            for (SubProcess subProcess : subProcesses) {
                Map<String, List<ExtensionElement>> extensionElements = subProcess.getExtensionElements();
                if (CollectionUtils.isNotEmpty(extensionElements.get("subprocess-id")) && subProcess.getFlowElement(flowElement.getId()) != null) {
                    if (process.getFlowElement(subProcess.getId()) == null) {
                        rootSubProcess = getRootSubProcess(subProcess, subProcesses, process);
                        if (rootSubProcess == null) {
                            rootSubProcess = subProcess;
                        }
                    } else {
                        rootSubProcess = subProcess;
                    }
                    break;
                }
            }
        }
        return rootSubProcess;
    }

    /**
     * Delegates using the code as the problem key and the message as the default description.
     */
    public EditorProcessValidationError buildError(ErrorCodes error, Process process, BaseElement baseElement) {
        return buildError(error.getCode(), process, baseElement, error.getMessage());
    }
}
