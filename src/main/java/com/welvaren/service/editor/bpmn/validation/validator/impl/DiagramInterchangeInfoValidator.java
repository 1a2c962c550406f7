/*
 * Warns about diagram layout entries whose keys do not match suitable model elements. Shape
 * entries in the location map must point to a flow node, artifact, pool or lane, and edge entries
 * in the flow location map must point to a sequence flow or artifact. Both maps are read from the
 * whole model, so the result does not depend on the process argument. Every finding is a warning
 * with no process attached, whatever the deployment setting.
 */
package com.welvaren.service.editor.bpmn.validation.validator.impl;

import com.welvaren.model.editor.validation.ValidationError;
import com.welvaren.service.common.ErrorCodes;
import com.welvaren.service.editor.bpmn.validation.validator.EditorValidatorSettings;

import java.util.List;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.FlowNode;
import org.activiti.bpmn.model.Process;
import org.activiti.bpmn.model.SequenceFlow;
import org.activiti.engine.impl.el.ExpressionManager;

public class DiagramInterchangeInfoValidator extends BaseProcessLevelEditorValidator {
    
    @Override
    protected void executeValidation(BpmnModel bpmnModel, ExpressionManager expressionManager, EditorValidatorSettings settings, Process process, List<ValidationError> errors) {
        
        if (bpmnModel.getLocationMap().isEmpty() == false) {
            for (String bpmnReference : bpmnModel.getLocationMap().keySet()) {
                // An id that is not a flow element is still accepted if it names an artifact, pool
                // or lane; otherwise it gets DI_INVALID_REFERENCE.
                if (bpmnModel.getFlowElement(bpmnReference) == null) {
                    
                    if (bpmnModel.getArtifact(bpmnReference) == null && bpmnModel.getPool(bpmnReference) == null && bpmnModel.getLane(bpmnReference) == null) {
                        
                        // The reference id is put into the code's message template, so the warning
                        // names the key that failed.
                        String message = String.format(ErrorCodes.DI_INVALID_REFERENCE.getMessage(), bpmnReference);
                        addWarning(errors, ErrorCodes.DI_INVALID_REFERENCE.getCode(), null, bpmnModel.getFlowElement(bpmnReference), message);
                    }
                
                } else if (bpmnModel.getFlowElement(bpmnReference) instanceof FlowNode == false) {
                    // A flow element that is not a flow node, such as a sequence flow given a
                    // shape, gets its own warning.
                    String message = String.format(ErrorCodes.DI_DOES_NOT_REFERENCE_FLOWNODE.getMessage(), bpmnReference);
                    addWarning(errors, ErrorCodes.DI_DOES_NOT_REFERENCE_FLOWNODE.getCode(), null, bpmnModel.getFlowElement(bpmnReference), message);
                }
            }
        }

        if (bpmnModel.getFlowLocationMap().isEmpty() == false) {
            for (String bpmnReference : bpmnModel.getFlowLocationMap().keySet()) {
                if (bpmnModel.getFlowElement(bpmnReference) == null) {
                    
                    // Edge entries accept only artifacts besides flow elements; pools and lanes
                    // are not looked up here.
                    if (bpmnModel.getArtifact(bpmnReference) == null) {
                        
                        String message = String.format(ErrorCodes.DI_INVALID_REFERENCE.getMessage(), bpmnReference);
                        addWarning(errors, ErrorCodes.DI_INVALID_REFERENCE.getCode(), null, bpmnModel.getFlowElement(bpmnReference), message);
                    }
                
                } else if (bpmnModel.getFlowElement(bpmnReference) instanceof SequenceFlow == false) {
                    // A flow element that is not a sequence flow, such as a task in the edge map,
                    // is reported as not referencing a sequence flow.
                    String message = String.format(ErrorCodes.DI_DOES_NOT_REFERENCE_SEQ_FLOW.getMessage(), bpmnReference);
                    addWarning(errors, ErrorCodes.DI_DOES_NOT_REFERENCE_SEQ_FLOW.getCode(), null, bpmnModel.getFlowElement(bpmnReference), message);
                }
            }
        }
    }
}
