/*
 * Converts a REST call step into an asynchronous BPMN service task run through a delegate
 * expression. createProcessArtifact checks that a base endpoint or a URL is given, then writes the
 * endpoint, URL, HTTP method and request template as field extensions. Each request mapping,
 * response mapping and request header then becomes its own extension element with attributes, and
 * finally the task is added to the conversion.
 */
package com.welvaren.service.editor.kickstart.conversion.step;

import com.welvaren.model.editor.kickstart.FlowCondition;
import com.welvaren.model.editor.kickstart.RestCallStepDefinition;
import com.welvaren.model.editor.kickstart.RestHeaderRepresentation;
import com.welvaren.model.editor.kickstart.RestRequestMappingRepresentation;
import com.welvaren.model.editor.kickstart.RestResponseMappingRepresentation;
import com.welvaren.model.editor.kickstart.StepDefinition;
import com.welvaren.service.editor.kickstart.conversion.KickstartModelConversion;

import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.bpmn.model.ServiceTask;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class RestCallStepDefinitionConverter extends BaseStepDefinitionConverter<RestCallStepDefinition, ServiceTask> {
	
	private static final String DELEGATE_EXPRESSION = "${activiti_restCallDelegate}";
	
	@Override
	public Class<? extends StepDefinition> getHandledClass() {
		return RestCallStepDefinition.class;
	}

	@Override
	protected ServiceTask createProcessArtifact(RestCallStepDefinition stepDefinition,
			KickstartModelConversion conversion, FlowCondition sequenceFlowCondition) {
		
		// The step is rejected only when both are missing. When both are present, both
		// baseEndpoint and restUrl are written.
		if (stepDefinition.getEndpoint() == null && StringUtils.isEmpty(stepDefinition.getRestUrl())) {
			throw new IllegalArgumentException("A base endpoint or REST URL is required");
		}
		
		// A null name falls back to REST call, while an empty name is kept as it is.
		String serviceName = stepDefinition.getName() != null ? stepDefinition.getName() : "REST call";
		ServiceTask serviceTask = createAsyncDelegateExpressionServiceTask(stepDefinition, DELEGATE_EXPRESSION, serviceName);
		
		if (stepDefinition.getEndpoint() != null) {
			addFieldExtension("baseEndpoint", String.valueOf(stepDefinition.getEndpoint().getId()), serviceTask);
		}
		if (!StringUtils.isEmpty(stepDefinition.getRestUrl())) {
			addFieldExtension("restUrl", stepDefinition.getRestUrl(), serviceTask);
		}
		
		if (!StringUtils.isEmpty(stepDefinition.getHttpMethod())) {
			addFieldExtension("httpMethod", stepDefinition.getHttpMethod(), serviceTask);
		}
		
		if (!StringUtils.isEmpty(stepDefinition.getRequestMappingJSONTemplate())) {
			// The JSON template is added as an expression field, unlike the plain-string fields
			// around it, so its text is handed to the engine as an expression.
			addFieldExtensionExpression("requestMappingJSONTemplate", stepDefinition.getRequestMappingJSONTemplate(), serviceTask);
		}
		
		// Each mapping yields one request-mapping element, even if all its properties are empty.
		// Attributes are added only for non-empty values, and a form field contributes just its
		// id.
		for (RestRequestMappingRepresentation mapping : stepDefinition.getRequestMappings()) {
			ExtensionElement extensionElement = addExtensionElement("request-mapping", serviceTask);
			if (!StringUtils.isEmpty(mapping.getJsonPropertyName())) {
				addExtensionAttribute(extensionElement, "jsonPropertyName", mapping.getJsonPropertyName());
			}
			if (!StringUtils.isEmpty(mapping.getJsonPropertyType())) {
				addExtensionAttribute(extensionElement, "jsonPropertyType", mapping.getJsonPropertyType());
			}
			if (!StringUtils.isEmpty(mapping.getJsonPropertyValue())) {
				addExtensionAttribute(extensionElement, "jsonPropertyValue", mapping.getJsonPropertyValue());
			}
			if (mapping.getJsonPropertyValueFormField() != null) {
				addExtensionAttribute(extensionElement, "jsonPropertyValueFormField", mapping.getJsonPropertyValueFormField().getId());
			}
		}
		
		// Response mappings follow the same pattern, linking a JSON property name to a process
		// variable name and type.
		for (RestResponseMappingRepresentation mapping : stepDefinition.getResponseMappings()) {
			ExtensionElement extensionElement = addExtensionElement("response-mapping", serviceTask);
			if (!StringUtils.isEmpty(mapping.getJsonPropertyName())) {
				addExtensionAttribute(extensionElement, "jsonPropertyName", mapping.getJsonPropertyName());
			}
			if (!StringUtils.isEmpty(mapping.getProcessVariableName())) {
				addExtensionAttribute(extensionElement, "processVariableName", mapping.getProcessVariableName());
			}
			if (!StringUtils.isEmpty(mapping.getProcessVariableType())) {
				addExtensionAttribute(extensionElement, "processVariableType", mapping.getProcessVariableType());
			}
		}
		
		// Headers, unlike the mapping lists, may be null and are then skipped. Each header becomes
		// one request-header element carrying whichever of name and value is non-empty.
		if (stepDefinition.getRequestHeaders() != null) {
			for (RestHeaderRepresentation header : stepDefinition.getRequestHeaders()) {
				ExtensionElement extensionElement = addExtensionElement("request-header", serviceTask);
				if (!StringUtils.isEmpty(header.getName())) {
					addExtensionAttribute(extensionElement, "headerName", header.getName());
				}
				if (!StringUtils.isEmpty(header.getValue())) {
					addExtensionAttribute(extensionElement, "headerValue", header.getValue());
				}
			}
		}
		
		addFlowElement(conversion, serviceTask, true, sequenceFlowCondition);
		return serviceTask;
	}
	
}
