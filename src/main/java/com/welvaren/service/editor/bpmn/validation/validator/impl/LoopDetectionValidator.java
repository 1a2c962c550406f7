/*
 * Runs only when the loopback setting is enabled. It then walks each process depth-first from its
 * start events, along outgoing sequence flows and into the boundary events of activities. Every
 * node reached is recorded once in a shared visited list, and a deployment issue is added for each
 * node with a sequence flow that targets itself. Nodes that no start event can reach are never
 * inspected.
 */
package com.welvaren.service.editor.bpmn.validation.validator.impl;

import com.welvaren.model.editor.validation.ValidationError;
import com.welvaren.service.common.ErrorCodes;
import com.welvaren.service.editor.bpmn.validation.validator.EditorValidatorSettings;

import java.util.ArrayList;
import java.util.List;

import org.activiti.bpmn.model.Activity;
import org.activiti.bpmn.model.BoundaryEvent;
import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.FlowNode;
import org.activiti.bpmn.model.Process;
import org.activiti.bpmn.model.SequenceFlow;
import org.activiti.bpmn.model.StartEvent;
import org.activiti.engine.impl.el.ExpressionManager;
import org.apache.commons.collections.CollectionUtils;

public class LoopDetectionValidator extends BaseProcessLevelEditorValidator {

    @Override
    protected void executeValidation(BpmnModel bpmnModel, ExpressionManager expressionManager, EditorValidatorSettings settings,
                                     Process process, List<ValidationError> errors) {
        if (settings.isValidatorEnabled("validator.editor.bpmn.disable.loopback")) {
            List<StartEvent> startEvents = process.findFlowElementsOfType(StartEvent.class);
            // The list is shared across all start events, so a node reachable from two starts is
            // walked only once and can report its issue only once.
            List<String> processedElements = new ArrayList<>();
            for (StartEvent startEvent : startEvents) {
                processFlowNode(startEvent, processedElements, settings, process, errors, bpmnModel);

            }
        }
    }

    /**
     * Marks the node as visited before following its flows, which stops cycles from recursing
     * forever; the recursion depth grows with the longest path of nodes not yet visited.
     */
    protected void processFlowNode(FlowNode sourceFlowNode, List<String> processedElements,
                                   EditorValidatorSettings settings, Process process, List<ValidationError> errors, BpmnModel bpmnModel) {

        // Skip nodes that were already visited
        if (processedElements.indexOf(sourceFlowNode.getId()) >= 0) {
            return;
        }
        processedElements.add(sourceFlowNode.getId());

        List<SequenceFlow> flows = sourceFlowNode.getOutgoingFlows();

        if (CollectionUtils.isNotEmpty(flows)) {
            for (SequenceFlow sequenceFlow : flows) {
                // A flow with no target, or with a target the model cannot resolve, is skipped
                // without any error.
                if (sequenceFlow.getTargetRef() != null && bpmnModel.getFlowElement(sequenceFlow.getTargetRef()) != null) {
                    FlowElement targetElement = bpmnModel.getFlowElement(sequenceFlow.getTargetRef());
                        // A flow from A back to A reports A here; the recursive call that follows
                        // returns at once because A was recorded as visited above.
                        if ((sourceFlowNode.getId()).equals(targetElement.getId())) {
                            addDeploymentValidationIssue(ErrorCodes.SEQUENCEFLOW_SAME_SOURCE_TARGET, errors, settings, process, sourceFlowNode, bpmnModel);
                        }
                    if(targetElement instanceof FlowNode) {
                        processFlowNode((FlowNode) targetElement, processedElements, settings, process, errors, bpmnModel);
                    }
                }
            }
        }

        // Boundary events are not reached through the activity's sequence flows, so they are
        // walked explicitly after those flows.
        if (sourceFlowNode instanceof Activity) {
            Activity activity = (Activity) sourceFlowNode;
            List<BoundaryEvent> boundaryEvents = activity.getBoundaryEvents();
            if (CollectionUtils.isNotEmpty(boundaryEvents)) {
                for (BoundaryEvent boundaryEvent : boundaryEvents) {
                    processFlowNode(boundaryEvent, processedElements, settings, process, errors, bpmnModel);
                }
            }
        }
    }
}
