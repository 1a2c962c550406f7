/*
 * Checks that a process has at least one top-level start event and at least one top-level end
 * event, and adds a missing-start or missing-end error when either is absent. When start events
 * exist, executeValidation also walks the flow graph from each of them through
 * findEndingFlowElements. That walk uses one visited-id list and one result list for all start
 * events, so a node reachable from two start events is walked only once.
 */
package com.welvaren.service.editor.bpmn.validation.validator.impl;

import com.welvaren.model.editor.validation.ValidationError;
import com.welvaren.service.common.ErrorCodes;
import com.welvaren.service.editor.bpmn.validation.validator.EditorValidatorSettings;
import com.welvaren.service.editor.bpmn.validation.validator.ProcessLevelEditorValidator;

import java.util.ArrayList;
import java.util.List;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.EndEvent;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.FlowNode;
import org.activiti.bpmn.model.Process;
import org.activiti.bpmn.model.SequenceFlow;
import org.activiti.bpmn.model.StartEvent;
import org.activiti.bpmn.model.SubProcess;
import org.activiti.engine.impl.el.ExpressionManager;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Validator implementation checking the general correctness of BPMN 2.0 model in the editor.
 * 
 */
public class EditorProcessDefinitionValidator extends ProcessLevelEditorValidator {

    @Override
    protected void executeValidation(BpmnModel bpmnModel, ExpressionManager expressionManager, EditorValidatorSettings editorValidatorSettings, 
            Process process, List<ValidationError> errors) {
        
        // The false argument keeps the search to the process's own elements, so start events
        // nested inside subprocesses do not count here.
        List<StartEvent> startEvents = process.findFlowElementsOfType(StartEvent.class, false);
        if(CollectionUtils.isEmpty(startEvents)) {
            addError(errors, ErrorCodes.PROCESS_DEFINITION_MISSING_START_EVENT, process, process);
            
        } else {
            // Both lists are created once, outside the loop, so visited ids carry over from one
            // start event to the next.
            List<FlowElement> endingFlowElements = new ArrayList<>();
            List<String> processedIds = new ArrayList<>();
            for (StartEvent startEvent : startEvents) {
                findEndingFlowElements(startEvent, process, processedIds, endingFlowElements);
            }
        }
        
        List<EndEvent> endEvents = process.findFlowElementsOfType(EndEvent.class, false);
        if(CollectionUtils.isEmpty(endEvents)) {
            addError(errors, ErrorCodes.PROCESS_DEFINITION_MISSING_END_EVENT, process, process);
        }
        
    }
    
    /**
     * Depth-first walk from flowElement along outgoing sequence flows, appending reached end
     * events and any visited non-FlowNode element to endingFlowElements. For start -> task -> end,
     * the ids of start and task go into processedIds, and the end event is added to the result
     * without being marked visited.
     */
    protected void findEndingFlowElements(FlowElement flowElement, Process process, List<String> processedIds, List<FlowElement> endingFlowElements) {
        // Returning on an already-visited id is what stops the recursion from looping forever on
        // cyclic flows.
        if(processedIds.contains(flowElement.getId())) {
            return;
        }
        
        processedIds.add(flowElement.getId());
        
        // Elements that are not flow nodes have no outgoing flows to follow, so they count as
        // endings. Sequence flows met while iterating a subprocess's contents are one example.
        if(!(flowElement instanceof FlowNode)) {
            endingFlowElements.add(flowElement);
            return;
        }
        
        FlowNode flowNode = (FlowNode) flowElement;
        List<SequenceFlow> flows = flowNode.getOutgoingFlows();
    
        if(CollectionUtils.isNotEmpty(flows)) {
            for (SequenceFlow flow : flows) {
                if(StringUtils.isNotEmpty(flow.getTargetRef())) {
                    // The target is looked up by id; an id that is not found gives null, and the
                    // flow is skipped by the null check below.
                    FlowElement targetElement = process.getFlowElement(flow.getTargetRef());
                    
                    if (targetElement instanceof EndEvent) {
                        endingFlowElements.add(targetElement);
                        continue;
                    } 
                    
                    // A subprocess is entered by walking every element it contains. The walk then
                    // moves on without following the subprocess's own outgoing flows and without
                    // marking the subprocess id as visited.
                    if (targetElement instanceof SubProcess) {
                        SubProcess subProcess = (SubProcess) targetElement;
                        
                        for (FlowElement subElement : subProcess.getFlowElements()) {
                            findEndingFlowElements(subElement, process, processedIds, endingFlowElements);
                        }
                        
                        continue;
                    }
                    
                    if(targetElement != null) {
                        findEndingFlowElements(targetElement, process, processedIds, endingFlowElements);
                    } 
                }
                
            }
        }
    }

}
