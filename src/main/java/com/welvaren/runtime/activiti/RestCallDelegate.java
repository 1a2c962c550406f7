/*
 * Performs an HTTP call configured on a BPMN task and maps the response back into the process. The
 * engine injects the Expression fields; execute evaluates them, requires a base endpoint or a REST
 * URL, then uses helpers inherited from BaseRestCallDelegate to turn the task's extension elements
 * into request mappings, response mappings and headers, build the URI, request and credentials,
 * send the request and map the response. Service and repository collaborators are also
 * Expressions, resolved on first use and kept in the cached fields for the life of this delegate
 * instance. The overridden populateRequestMappingFormFieldValues fills each mapping's type and
 * value from app forms, declared execution variables, process variables or uploaded related
 * content.
 */
package com.welvaren.runtime.activiti;

import com.welvaren.domain.idm.EndpointConfiguration;
import com.welvaren.domain.runtime.Form;
import com.welvaren.domain.runtime.RelatedContent;
import com.welvaren.domain.runtime.RuntimeAppDeployment;
import com.welvaren.model.editor.form.FormDefinitionRepresentation;
import com.welvaren.model.editor.form.FormFieldRepresentation;
import com.welvaren.repository.runtime.FormRepository;
import com.welvaren.repository.runtime.RuntimeAppDeploymentRepository;
import com.welvaren.service.api.EndpointService;
import com.welvaren.service.runtime.RelatedContentService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.ReceiveTask;
import org.activiti.bpmn.model.ScriptTask;
import org.activiti.bpmn.model.ServiceTask;
import org.activiti.engine.ActivitiException;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.Expression;
import org.activiti.engine.repository.ProcessDefinition;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestCallDelegate extends BaseRestCallDelegate {

    private static final Logger logger = LoggerFactory.getLogger(RestCallDelegate.class);
    
    /**
     * Evaluated against the execution in execute; at least one of baseEndpoint and restUrl must be
     * set, the others may be absent.
     */
    protected Expression baseEndpoint;
    protected Expression baseEndpointName;
    protected Expression restUrl;
    protected Expression httpMethod;
    protected Expression requestMappingJSONTemplate;
    /**
     * Expressions that resolve to service beans; each getter evaluates its expression once and
     * stores the result in the matching cached field, so the value from the first execution is
     * reused by later calls on the same instance.
     */
    protected Expression repositoryService;
    protected Expression endpointService;
    protected Expression formRepository;
    protected Expression runtimeAppDeploymentRepository;
    protected Expression relatedContentService;
    protected RepositoryService cachedRepositoryService;
    protected EndpointService cachedEndpointService;
    protected FormRepository cachedFormRepository;
    protected RuntimeAppDeploymentRepository cachedRuntimeAppDeploymentRepository;
    protected RelatedContentService cachedRelatedContentService; 
    /**
     * Default-configured mapper, handed out by getObjectMapper.
     */
    protected ObjectMapper objectMapper = new ObjectMapper();
    
    public void execute(DelegateExecution execution) {
        logger.debug("started REST call delegate");

        // Checks only that the expressions were injected, not that they evaluate to non-empty
        // strings.
        if (this.baseEndpoint == null && this.restUrl == null) {
            throw new IllegalArgumentException("A base endpoint or REST URL is required");
        }
        String baseEndpointIdValue = null;
        if (this.baseEndpoint != null) {
            baseEndpointIdValue = getExpressionAsString(this.baseEndpoint, execution);
        }
        
        String baseEndpointNameValue = null;
        if (this.baseEndpointName != null) {
            baseEndpointNameValue = getExpressionAsString(this.baseEndpointName, execution);
        }

        String restUrlValue = null;
        if (this.restUrl != null) {
            restUrlValue = getExpressionAsString(this.restUrl, execution);
        }
        
        String httpMethodValue = null;
        if (this.httpMethod != null) {
            httpMethodValue = getExpressionAsString(this.httpMethod, execution);
        }

        // Extract all settings
        EndpointConfiguration endpointConfiguration = getEndpointConfiguration(baseEndpointIdValue, baseEndpointNameValue, execution);
        // The task's extension elements feed the request mappings, response mappings and headers
        // built next; resolving the repository service here needs the repositoryService expression
        // to be set.
        Map<String, List<ExtensionElement>> extensionElementsMap = getExtensionElements(execution, getRepositoryService(execution));
        List<RequestMapping> requestMappings = composeRequestMappings(extensionElementsMap, execution);
        List<ResponseMapping> responseMappings = composeResponseMappings(extensionElementsMap);
        List<RequestHeader> requestHeaders = composeRequestHeaders(extensionElementsMap, execution);
        
        URI restEndpointURI = null;
        // A malformed endpoint or URL is wrapped in an ActivitiException that keeps the original
        // cause.
        try {
            restEndpointURI = composeURI(endpointConfiguration, restUrlValue, execution);
        } catch (URISyntaxException urise) {
            throw new ActivitiException("Error building URI", urise);
        }
        logger.debug("Using REST URI " + restEndpointURI);
        
        // The JSON template is evaluated only when configured; otherwise null is passed and the
        // request is built from the mappings and headers.
        HttpRequestBase httpRequest = createHttpRequest(restEndpointURI, httpMethodValue,
                requestMappingJSONTemplate != null ? getOptionaExpressionAsString(requestMappingJSONTemplate, execution) : null, requestMappings, requestHeaders);
        
        // Declared outside the try so the finally block closes whatever client was created,
        // whether the credentials setup, the call or the response mapping throws.
        CloseableHttpClient httpClient = null;
        try {
            CredentialsProvider credentialsProvider = createCredentialsProvider(endpointConfiguration, execution);
            // The client is created for the scheme of the final request URI, such as http or
            // https, together with the credentials from the endpoint configuration.
            httpClient = createHttpClient(httpRequest.getURI().getScheme(), credentialsProvider);
            HttpResponse response = executeHttpRequest(httpClient, httpRequest, credentialsProvider);
            mapResponse(response, responseMappings, execution);
            
        } finally {
            // A failure to close is only logged at debug level, so it cannot replace the outcome
            // or exception of the call.
            if (httpClient != null) {
                try {
                    httpClient.close();
                } catch (IOException e) {
                    logger.debug("Could not close httpclient.", e);
                }
            }
        }
    }
    
    /**
     * Works in three passes over the mappings that name a source form variable: take the type from
     * matching editable form fields of the app, let a type declared in executionvariables
     * extension elements overwrite it, then fill in values. When no mapping names a source
     * variable the list is returned untouched; otherwise the same list is mutated in place and
     * returned.
     */
    @Override
    protected List<RequestMapping> populateRequestMappingFormFieldValues(DelegateExecution execution, List<RequestMapping> mappings) {
        
        Set<String> neededValues = new HashSet<>();
        for (RequestMapping mapping : mappings) {
            if (!StringUtils.isEmpty(mapping.getSourceFormVariableId())) {
                neededValues.add(mapping.getSourceFormVariableId());
            }
        }
        
        if (!neededValues.isEmpty()) {
        
            // Read the form types for the types of form fields that are named the same as the incoming mapping
            List<Form> forms = getAllForms(execution);
            if (forms != null && forms.size() > 0) {
                for (Form form : getAllForms(execution)) {
                    FormDefinitionRepresentation readFormDefinition = readFormDefinition(form);
                    for (FormFieldRepresentation fieldDef : readFormDefinition.listAllFields()) {
                        // Fields of type readonly and readonly-text are skipped, so they never set
                        // a mapping's type.
                        if (!"readonly".equals(fieldDef.getType()) && !"readonly-text".equals(fieldDef.getType())) {
                            if (neededValues.contains(fieldDef.getId())) {
                                for (RequestMapping mapping : mappings) {
                                    if (mapping.getSourceFormVariableId() != null && mapping.getSourceFormVariableId().equals(fieldDef.getId())) {
                                        mapping.setSourceFormVariableType(fieldDef.getType());
                                    }
                                }
                            }
                        }
                    }
                }
            }
            
            // Read the process variable types that are named the same as the incoming mapping (if any)
            Map<String, String> executionVariableTypeMappings = getAllExecutionVariableDefinitions(execution);
            // Runs after the form pass, so a declared execution variable type wins over a form
            // field type for the same id; for example a field typed upload in a form but declared
            // as string here ends up as string.
            for (String neededValue : neededValues) {
                if (executionVariableTypeMappings.containsKey(neededValue)) {
                    for (RequestMapping mapping : mappings) {
                        if (neededValue.equals(mapping.getSourceFormVariableId())) {
                            mapping.setSourceFormVariableType(executionVariableTypeMappings.get(neededValue));
                        }
                    }
                }
            }
            
            // Now map all required values to the mapping object
            Map<String, Object> processInstanceVariables = execution.getVariables();
            // Related content grouped by field id and then by a Long key; only upload mappings
            // read from it.
            Map<String, Map<Long, RelatedContent>> relatedContentMap = getRelatedContentMap(execution);
            for (RequestMapping mapping : mappings) {
                // Upload fields take their value from the first entry in the map's iteration
                // order; a missing or empty entry fails the task with a not-yet-available error.
                if ("upload".equals(mapping.getSourceFormVariableType())) {
                    Map<Long, RelatedContent> fieldContentMap = relatedContentMap.get(mapping.getSourceFormVariableId());
                    if (fieldContentMap != null && fieldContentMap.size() > 0) {
                        RelatedContent relatedContent = Iterables.get(fieldContentMap.values(), 0);
                        if (!StringUtils.isEmpty(relatedContent.getSourceId())) {
                            String sourceId = relatedContent.getSourceId();
                            // Strip everything from the first ';' or, failing that, the first '@'
                            if (sourceId.contains(";")) {
                                sourceId = sourceId.substring(0, sourceId.indexOf(";"));
                            } else if (sourceId.contains("@")) {
                                sourceId = sourceId.substring(0, sourceId.indexOf("@"));
                            }
                            mapping.setSourceFormVariableValue(sourceId);
                        } else {
                            
                            // If no sourceId is found, use the id of the related content as a best effort
                            mapping.setSourceFormVariableValue(relatedContent.getId());
                        }
                    } else {
                        throw new ActivitiException("Related content is not yet available for field " + mapping.getSourceFormVariableId());
                    }
                } else {
                    // A process variable of the same name wins even when its value is null;
                    // failing that a non-empty static value lets the mapping keep it, and a
                    // mapping with neither, including one with no source id, fails the task.
                    if (mapping.getSourceFormVariableId() != null && processInstanceVariables.containsKey(mapping.getSourceFormVariableId())) {
                        Object variableValue = processInstanceVariables.get(mapping.getSourceFormVariableId());
                        mapping.setSourceFormVariableValue(variableValue);
                    } else if (!StringUtils.isEmpty(mapping.getSourceStaticValue())) {
                        // Do nothing, a static value is present
                    } else {
                        throw new ActivitiException("Variable " + mapping.getSourceFormVariableId() + " could not be fetched");
                    }
                }
            }
            
        }
        return mappings;
    }
    
    /**
     * Collects executionvariables extension elements from every process in the deployed model,
     * both at process level and on service, receive and script tasks inside subprocesses too, and
     * maps variableName to variableType in the modeler namespace. When two elements declare the
     * same name, the one read later overwrites the earlier type.
     */
    protected HashMap<String, String> getAllExecutionVariableDefinitions(DelegateExecution execution) {
        
        BpmnModel bpmnModel = getRepositoryService(execution).getBpmnModel(execution.getProcessDefinitionId());
        
        List<ExtensionElement> executionVariablesExtensionElements = new ArrayList<>();
        for (org.activiti.bpmn.model.Process process : bpmnModel.getProcesses()) {
            
            Map<String, List<ExtensionElement>> processExtensionElements = process.getExtensionElements();
            if (processExtensionElements.containsKey("executionvariables")) {
                executionVariablesExtensionElements.addAll(processExtensionElements.get("executionvariables"));
            }
          
            List<FlowElement> executionVariablesFlowElements = new ArrayList<>();
            executionVariablesFlowElements.addAll(process.findFlowElementsOfType(ServiceTask.class, true));
            executionVariablesFlowElements.addAll(process.findFlowElementsOfType(ReceiveTask.class, true));
            executionVariablesFlowElements.addAll(process.findFlowElementsOfType(ScriptTask.class, true));
            
            for (FlowElement flowElement : executionVariablesFlowElements) {
                if (flowElement.getExtensionElements().containsKey("executionvariables")) {
                    executionVariablesExtensionElements.addAll(flowElement.getExtensionElements().get("executionvariables"));
                }
            }
        }
        
        HashMap<String, String> executionVariableTypeMapping = new HashMap<>();
        for (ExtensionElement extensionElement : executionVariablesExtensionElements) {
            executionVariableTypeMapping.put(
                    extensionElement.getAttributeValue("http://welvaren.com/modeler", "variableName"),
                    extensionElement.getAttributeValue("http://welvaren.com/modeler", "variableType"));
        }
        
        return executionVariableTypeMapping;
    }
    
    /**
     * Finds the app deployment that holds this process definition's deployment and loads its
     * forms; returns null when no app deployment matches, which the caller checks before
     * iterating.
     */
    protected List<Form> getAllForms(DelegateExecution execution) {
        List<Form> forms = null;

        // Get App deployment ID for current process instance
        ProcessDefinition processDefinition = getRepositoryService(execution).getProcessDefinition(execution.getProcessDefinitionId());
        RuntimeAppDeployment appDeployment = getRuntimeAppDeploymentRepository(execution).findByDeploymentId(processDefinition.getDeploymentId());

        if (appDeployment != null) {
            // Get all forms for deployed app
            forms = getFormRepository(execution).findByAppDeploymentId(appDeployment.getId());
        }
        return forms;
    }
    
    public Expression getBaseEndpoint() {
        return baseEndpoint;
    }

    public void setBaseEndpoint(Expression baseEndpoint) {
        this.baseEndpoint = baseEndpoint;
    }

    public Expression getRestUrl() {
        return restUrl;
    }

    public void setRestUrl(Expression restUrl) {
        this.restUrl = restUrl;
    }

    public Expression getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(Expression httpMethod) {
        this.httpMethod = httpMethod;
    }

    public void setRepositoryService(Expression repositoryService) {
        this.repositoryService = repositoryService;
    }

    /**
     * Once cached, later calls return the stored service without looking at the execution
     * argument.
     */
    @Override
    public RepositoryService getRepositoryService(DelegateExecution execution) {
        if (cachedRepositoryService == null) {
            cachedRepositoryService = (RepositoryService) repositoryService.getValue(execution);
        }
        return cachedRepositoryService;
    }

    @Override
    public EndpointService getEndpointService(DelegateExecution execution) {
        if (cachedEndpointService == null) {
            cachedEndpointService = (EndpointService) endpointService.getValue(execution);
        }
        return cachedEndpointService;
    }

    public void setEndpointService(Expression endpointService) {
        this.endpointService = endpointService;
    }

    public void setFormRepositoy(Expression formRepository) {
        this.formRepository = formRepository;
    }

    @Override
    public FormRepository getFormRepository(DelegateExecution execution) {
        if (cachedFormRepository == null) {
            cachedFormRepository = (FormRepository) formRepository.getValue(execution);
        }
        return cachedFormRepository;
    }

    public void setRuntimeAppDeploymentRepository(Expression runtimeAppDeploymentRepository) {
        this.runtimeAppDeploymentRepository = runtimeAppDeploymentRepository;
    }

    @Override
    public RuntimeAppDeploymentRepository getRuntimeAppDeploymentRepository(DelegateExecution execution) {
        if (cachedRuntimeAppDeploymentRepository == null) {
            cachedRuntimeAppDeploymentRepository = (RuntimeAppDeploymentRepository) runtimeAppDeploymentRepository.getValue(execution);
        }
        return cachedRuntimeAppDeploymentRepository;
    }
    
    public void setRelatedContentService(Expression relatedContentService) {
        this.relatedContentService = relatedContentService;
    }

    @Override
    public RelatedContentService getRelatedContentService(DelegateExecution execution) {
        if (cachedRelatedContentService == null) {
            cachedRelatedContentService = (RelatedContentService) relatedContentService.getValue(execution);
        }
        return cachedRelatedContentService;
    }
    
    /**
     * The same mapper instance is returned on every call.
     */
    @Override
    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }
}
