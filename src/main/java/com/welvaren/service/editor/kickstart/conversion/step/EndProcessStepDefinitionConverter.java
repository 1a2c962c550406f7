/*
 * Turns an end-process step from the kickstart model into a BPMN EndEvent and adds it to the
 * process being built through the shared conversion state. createProcessArtifact builds the event
 * with createEndEvent, then hands it to addFlowElement along with the incoming flow condition.
 */
package com.welvaren.service.editor.kickstart.conversion.step;

import com.welvaren.model.editor.kickstart.EndProcessStepDefinition;
import com.welvaren.model.editor.kickstart.FlowCondition;
import com.welvaren.model.editor.kickstart.StepDefinition;
import com.welvaren.service.editor.kickstart.conversion.KickstartModelConversion;

import org.activiti.bpmn.model.EndEvent;
import org.springframework.stereotype.Component;

@Component
public class EndProcessStepDefinitionConverter extends BaseStepDefinitionConverter<EndProcessStepDefinition, EndEvent> {
	
	@Override
	public Class<? extends StepDefinition> getHandledClass() {
		return EndProcessStepDefinition.class;
	}

	@Override
	protected EndEvent createProcessArtifact(EndProcessStepDefinition stepDefinition,
			KickstartModelConversion conversion, FlowCondition sequenceFlowCondition) {
		
		EndEvent endEvent = createEndEvent(stepDefinition, conversion);
		addFlowElement(conversion, endEvent, true, sequenceFlowCondition);
		return endEvent;
	}
	
	/**
	 * Copies the step's id, name and description onto a new EndEvent, with the description
	 * becoming BPMN documentation. The conversion argument is not read here.
	 */
	protected EndEvent createEndEvent(EndProcessStepDefinition stepDefinition, KickstartModelConversion conversion) {
		EndEvent endEvent = new EndEvent();
		endEvent.setId(stepDefinition.getId());
		endEvent.setName(stepDefinition.getName());
		endEvent.setDocumentation(stepDefinition.getDescription());
		return endEvent;
	}
	
}
