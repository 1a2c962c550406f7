/*
 * On each notification, this listener finds the current flow node in the deployed BPMN model. For
 * each incoming sequence flow from a start event or user task with a non-empty form key, it asks a
 * metadata processor handler for variables derived from that form key and writes them onto the
 * execution. The handler is evaluated from the injected metadataProcessorHandler expression on
 * first use and then kept in a field.
 */
package com.welvaren.runtime.activiti;

import com.welvaren.service.runtime.MetadataProcessorHandler;

import java.util.List;
import java.util.Map;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.FlowNode;
import org.activiti.bpmn.model.SequenceFlow;
import org.activiti.bpmn.model.StartEvent;
import org.activiti.bpmn.model.UserTask;
import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.ExecutionListener;
import org.activiti.engine.delegate.Expression;
import org.activiti.engine.impl.context.Context;

public class MetadataExecutionListener implements ExecutionListener {

	protected MetadataProcessorHandler metadataProcessorHandlerInstance;
	protected Expression metadataProcessorHandler;

	@Override
	public void notify(DelegateExecution execution) {
		// The model comes from the engine configuration bound to the current command context, so
		// notify must run inside engine execution.
		BpmnModel model = Context.getProcessEngineConfiguration().getRepositoryService().getBpmnModel(execution.getProcessDefinitionId());
		String currentActivityId = execution.getCurrentActivityId();
		FlowElement currentFlowElement = model.getFlowElement(currentActivityId);
		if (currentFlowElement != null && (currentFlowElement instanceof FlowNode)) {
			FlowNode flowNode = (FlowNode) currentFlowElement;
			List<SequenceFlow> incomingFlows = flowNode.getIncomingFlows();
			if (incomingFlows != null && !incomingFlows.isEmpty()) {
				// This local variable shadows the field of the same name. It is resolved only when
				// incoming flows exist.
				MetadataProcessorHandler metadataProcessorHandlerInstance = getMetadataProcessorHandlerInstance(execution);
				for (SequenceFlow sequenceFlow : incomingFlows) {
					String sourceId = sequenceFlow.getSourceRef();
					FlowElement sourceFlowElement = model.getFlowElement(sourceId);
					String formKeyValue = null;
					// Get form key for the source flow element
					if (sourceFlowElement instanceof StartEvent) {
						formKeyValue = ((StartEvent) sourceFlowElement).getFormKey();
					} else if (sourceFlowElement instanceof UserTask) {
						formKeyValue = ((UserTask) sourceFlowElement).getFormKey();
					}
					// Start events and user tasks are the only sources read for a form key here;
					// all other sources are skipped.
					if ((formKeyValue != null) && !formKeyValue.isEmpty()) {
						Map<String, Object> metadataRelatedVariables = metadataProcessorHandlerInstance.handle(execution, formKeyValue);
						// With several qualifying flows, the maps are applied in flow order, so a
						// later form's value overwrites an earlier one for the same variable name.
						execution.setVariables(metadataRelatedVariables);
					}
				}
			}
		}
	}

	protected MetadataProcessorHandler getMetadataProcessorHandlerInstance(DelegateExecution execution) {
		if ((metadataProcessorHandlerInstance == null) && (metadataProcessorHandler != null)) {
			// The evaluated handler is stored and reused while it is non-null, so later
			// notifications on this listener object skip the expression.
			metadataProcessorHandlerInstance = (MetadataProcessorHandler) metadataProcessorHandler.getValue(execution);
		}
		return metadataProcessorHandlerInstance;
	}

}
