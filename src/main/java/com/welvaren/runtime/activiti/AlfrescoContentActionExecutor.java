/*
 * Runs a process step that posts a JSON action request to the action queue of a content repository
 * endpoint. executeAction finds the endpoint from the task's repository value and reads the
 * current activity's request-mapping and request-header extension elements. Each mapping becomes a
 * typed JSON property. Its value comes from a static value (or a ${...} template), a process
 * variable, or uploaded related content. Variable types come from the app's form definitions, then
 * from declared execution variables, before any value is fetched. The request is sent once, then
 * again for each extra upload value of an actionedUponNode mapping, and an HTTP status of 400 or
 * more fails the step with an ActivitiException.
 */
package com.welvaren.runtime.activiti;

import com.welvaren.alfrescoconnector.service.AlfrescoContentService;
import com.welvaren.domain.integration.AlfrescoEndpoint;
import com.welvaren.domain.runtime.Form;
import com.welvaren.domain.runtime.RelatedContent;
import com.welvaren.domain.runtime.RuntimeAppDeployment;
import com.welvaren.editor.json.converter.user.PublishAsUserElementInfo;
import com.welvaren.exception.FormValidationException;
import com.welvaren.model.editor.form.FormDefinitionRepresentation;
import com.welvaren.model.editor.form.FormFieldRepresentation;
import com.welvaren.repository.runtime.FormRepository;
import com.welvaren.repository.runtime.RuntimeAppDeploymentRepository;
import com.welvaren.runtime.activiti.bean.userlookup.UserIdRetrieverSelector;
import com.welvaren.service.api.AlfrescoEndpointService;
import com.welvaren.service.runtime.RelatedContentService;
import com.welvaren.service.runtime.integration.alfresco.AlfrescoContextOnPremBuilder;
import com.welvaren.util.ContentTaskUtil;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.ReceiveTask;
import org.activiti.bpmn.model.ScriptTask;
import org.activiti.bpmn.model.ServiceTask;
import org.activiti.engine.ActivitiException;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.repository.ProcessDefinition;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Component;

/**
 * Spring component whose only instance fields are injected services, so all per-call data lives in
 * local lists of RequestMapping and RequestHeader objects built for one execution.
 */
@Component
public class AlfrescoContentActionExecutor {

    private static final Logger logger = LoggerFactory.getLogger(AlfrescoContentActionExecutor.class);

    /**
     * Key under which ContentTaskUtil reads the repository service id from the task; executeAction
     * throws when it resolves to null.
     */
    protected static final String EXPRESSION_REPOSITORY = "repository";

    /**
     * Relative path joined to the endpoint's repository URL, with exactly one slash between them.
     */
    protected static final String ACTION_URI = "service/api/actionQueue";

    /**
     * Namespace under which every custom attribute is read from extension elements, such as
     * jsonPropertyName, headerName and variableName.
     */
    private static final String EXTENSION_ELEMENT_NAMESPACE = "http://welvaren.com/modeler";

    @Autowired
    protected AlfrescoEndpointService alfrescoEndpointService;

    @Autowired
    protected FormRepository formRepository;

    @Autowired
    protected RepositoryService repositoryService;

    @Autowired
    protected RuntimeAppDeploymentRepository runtimeAppDeploymentRepository;

    /**
     * Serializes the request body in createHttpRequest; createJSONRequestObject and
     * readFormDefinition each build their own ObjectMapper instead.
     */
    @Autowired
    protected ObjectMapper objectMapper;

    @Autowired
    protected AlfrescoContentService contentService;

    @Autowired
    private AlfrescoContextOnPremBuilder alfrescoContextOnPremBuilder;

    @Autowired
    protected RelatedContentService relatedContentService;

    @Autowired
    protected UserIdRetrieverSelector userIdRetrieverSelector;


    /**
     * Builds the target URI, the user id, the mappings and the headers, then sends the request.
     * Failures surface as ActivitiException for a missing repository value, an unknown endpoint,
     * no request mappings, or an error status.
     */
    public void executeAction(DelegateExecution execution) throws Exception {
        String repositoryValue = ContentTaskUtil.getValue(execution, EXPRESSION_REPOSITORY);
        
        if(repositoryValue == null) {
        	throw new ActivitiException("Repository must be set");
        }
        String queryUri = null;

        // The repository value is a service id, which is first mapped to an endpoint id and then
        // loaded; a null endpoint ends in "Endpoint not found".
        AlfrescoEndpoint endpoint = alfrescoEndpointService
                .getById(alfrescoEndpointService.getEndpointIdForServiceId(repositoryValue));

        if (endpoint != null) {

            // A repository URL ending in ".../alfresco/" and one ending in ".../alfresco" both
            // produce ".../alfresco/service/api/actionQueue".
            if (endpoint.getRepositoryUrl().endsWith("/")) {
                queryUri = endpoint.getRepositoryUrl() + ACTION_URI;
            } else {
                queryUri = endpoint.getRepositoryUrl() + "/" + ACTION_URI;
            }

            // The user id is resolved once and passed into every request's on-premise context, so
            // the first request and any repeats run as the same user.
            Long userId = getAssigneeId(execution);

            Map<String, List<ExtensionElement>> extensionElementsMap = getExtensionElements(execution);

            List<RequestMapping> requestMappings = composeRequestMappings(extensionElementsMap, execution);

            List<RequestHeader> requestHeaders = composeRequestHeaders(extensionElementsMap, execution);

            // An empty list means the activity has no request-mapping elements, which is a
            // configuration error rather than a no-op.
            if (requestMappings != null && !requestMappings.isEmpty()) {

                ObjectNode requestNode = createJSONRequestObject(requestMappings, execution);

                URI restEndpointURI = new URI(queryUri);
                HttpRequestBase httpRequest = createHttpRequest(restEndpointURI, requestNode, requestHeaders);

                // First send, using the node built from each mapping's single resolved value.
                executeHttpRequest(httpRequest, endpoint, userId);

                // Repeats the request for every extra value collected on an actionedUponNode
                // mapping, which populateRequestMappingFormFieldValues fills from the second and
                // later attachments of an upload field.
                if (requestNode != null) {

                    for(RequestMapping mapping : requestMappings) {

                        if("actionedUponNode".equals(mapping.getTargetPropertyName())) {

                            if(!mapping.getSourceFormVariableValues().isEmpty()) {
                                //actionedUponNode has values from the source variable
                                for(String fieldValue : mapping.getSourceFormVariableValues()) {

                                    requestNode.put("actionedUponNode","workspace://SpacesStore/" + fieldValue);

                                    httpRequest = createHttpRequest(restEndpointURI, requestNode, requestHeaders);

                                    executeHttpRequest(httpRequest, endpoint, userId);
                                }
                            }
                        }
                    }
                }

            } else {
                throw new ActivitiException("No actions defined. Process definition contains no requestMappings.");
            }
        } else {
            throw new ActivitiException("Endpoint not found");
        }
    }

    /**
     * Lets the selector pick a retriever for this execution and asks it for the user id, passing a
     * new PublishAsUserElementInfo.
     */
    protected Long getAssigneeId(DelegateExecution execution) {

        return userIdRetrieverSelector.selectUserIdRetriever(execution).retrieveUserId(execution, new PublishAsUserElementInfo());

    }

    /**
     * Reads the extension elements of the activity now running from the deployed BPMN model, keyed
     * by element name, for example "request-mapping" or "request-header".
     */
    protected Map<String, List<ExtensionElement>> getExtensionElements(DelegateExecution execution) {

        BpmnModel bpmnModel = repositoryService.getBpmnModel(execution.getProcessDefinitionId());
        FlowElement flowElement = bpmnModel.getFlowElement(execution.getCurrentActivityId());

        return flowElement.getExtensionElements();
    }


    /**
     * Always builds a POST. A null json node gives a request with no body, and a null header list
     * adds no headers.
     */
    protected HttpRequestBase createHttpRequest(URI restEndpointURI, ObjectNode json, List<RequestHeader> requestHeaders) {
        if (restEndpointURI == null) {
            throw new ActivitiException("no REST endpoint URI provided");
        }
        
        HttpRequestBase httpRequest = new HttpPost(restEndpointURI);
        // add JSON payload
        if (json != null) {
            try {
                // The body is encoded as UTF-8 and typed application/json on the entity itself.
                StringEntity input = new StringEntity(objectMapper.writeValueAsString(json), "UTF-8");
                input.setContentType(new BasicHeader("Content-Type", "application/json"));
                ((HttpPost) httpRequest).setEntity(input);
            } catch (JsonProcessingException e) {
                throw new ActivitiException("Error while building POST request", e);
            }
        }

        //add headers if any
        if(CollectionUtils.isNotEmpty(requestHeaders)){
            // addHeader appends, so two request-header elements with the same name both reach the
            // request.
            for(RequestHeader requestHeader : requestHeaders) {
                httpRequest.addHeader(requestHeader.getName(),requestHeader.getValue());
            }
        }

        return httpRequest;
    }

    /**
     * Maps each mapping to one property by its declared type: string, boolean, long, date or
     * object. A later mapping with the same property name overwrites an earlier one in the node.
     */
    protected ObjectNode createJSONRequestObject(List<RequestMapping> requestMappings, DelegateExecution execution) {
        ObjectMapper objectMapper = new ObjectMapper();
        ObjectNode jsonObject = objectMapper.createObjectNode();
        for (RequestMapping mapping : requestMappings) {
            // Neither a static value nor a resolved variable value gives an explicit JSON null,
            // and no type conversion is tried.
            if (mapping.getSourceStaticValue() == null && mapping.getSourceFormVariableValue() == null) {
                jsonObject.putNull(mapping.getTargetPropertyName());
            } else if (StringUtils.equals(mapping.getTargetPropertyType(), "string")) {
                jsonObject.put(mapping.getTargetPropertyName(), getFormattedStringValue(mapping, execution));
            } else if (StringUtils.equals(mapping.getTargetPropertyType(), "boolean")) {
                jsonObject.put(mapping.getTargetPropertyName(), getFormattedBooleanValue(mapping));
            } else if (StringUtils.equals(mapping.getTargetPropertyType(), "long")) {
                jsonObject.put(mapping.getTargetPropertyName(), getFormattedLongValue(mapping));
            } else if (StringUtils.equals(mapping.getTargetPropertyType(), "date")) {
                jsonObject.put(mapping.getTargetPropertyName(), getFormattedDateValue(mapping));
            } else if (StringUtils.equals(mapping.getTargetPropertyType(), "object")) {
                jsonObject.put(mapping.getTargetPropertyName(), getObjectValue(mapping, objectMapper, execution));
            } else {
                // Any other type, including a missing one, aborts the whole request before
                // anything is sent.
                throw new UnsupportedOperationException("unknown request property type: " + mapping.getTargetPropertyType());
            }
        }
        return jsonObject;
    }


    /**
     * Runs the request through the content service with a context built from the endpoint id and
     * user id. Statuses below 400, including redirects, count as success.
     */
    protected HttpResponse executeHttpRequest(HttpRequestBase httpRequest, AlfrescoEndpoint endpoint, Long userId)
            throws IOException {

        HttpResponse response = contentService.executeAction(httpRequest,
                alfrescoContextOnPremBuilder.createOnPremiseContext(endpoint.getId(), userId));

        // A 404 or 500 throws, and the message carries the URI and status. This stops
        // executeAction before any repeat requests.
        if (response.getStatusLine().getStatusCode() >= 400) {
            throw new ActivitiException(
                    "error while executing http request " + httpRequest.getURI() + " with status code: " + response
                            .getStatusLine().getStatusCode());
        }

        return response;
    }

    /**
     * Turns each request-mapping element into a RequestMapping holding the target name, target
     * type, static value and source variable id, then resolves types and values in one pass.
     */
    protected List<RequestMapping> composeRequestMappings(Map<String, List<ExtensionElement>> extensionElementsMap, DelegateExecution execution) {
        List<RequestMapping> requestMappings = new ArrayList<>();

        if(extensionElementsMap != null && extensionElementsMap.containsKey("request-mapping")){

            List<ExtensionElement> requestMapExtensionElements = extensionElementsMap.get("request-mapping");

            for (ExtensionElement extensionElement : requestMapExtensionElements) {
                final RequestMapping requestMapping = new RequestMapping();
                requestMapping.setTargetPropertyName(extensionElement.getAttributeValue(EXTENSION_ELEMENT_NAMESPACE, "jsonPropertyName"));
                requestMapping.setTargetPropertyType(extensionElement.getAttributeValue(EXTENSION_ELEMENT_NAMESPACE, "jsonPropertyType"));
                requestMapping.setSourceStaticValue(extensionElement.getAttributeValue(EXTENSION_ELEMENT_NAMESPACE, "jsonPropertyValue"));

                // A form field name only counts when it is non-empty, so an empty attribute leaves
                // the source id null.
                if (extensionElement.getAttributeValue(EXTENSION_ELEMENT_NAMESPACE, "jsonPropertyValueFormField") != null
                        && !extensionElement.getAttributeValue(EXTENSION_ELEMENT_NAMESPACE, "jsonPropertyValueFormField").isEmpty()) {
                    requestMapping.setSourceFormVariableId(
                            extensionElement.getAttributeValue(EXTENSION_ELEMENT_NAMESPACE, "jsonPropertyValueFormField"));
                }

                // A non-empty REST response field is also stored as the source id and replaces a
                // form field set just above, because both use the same setter.
                if (extensionElement.getAttributeValue(EXTENSION_ELEMENT_NAMESPACE,
                        "jsonPropertyValueRestResponseField") != null && !extensionElement
                        .getAttributeValue(EXTENSION_ELEMENT_NAMESPACE, "jsonPropertyValueRestResponseField")
                        .isEmpty()) {
                    requestMapping.setSourceFormVariableId(extensionElement
                            .getAttributeValue(EXTENSION_ELEMENT_NAMESPACE, "jsonPropertyValueRestResponseField"));
                }
                requestMappings.add(requestMapping);
            }
        }
        // Skipped when no mapping elements exist, so the caller receives an empty list and throws
        // its own error.
        if (!requestMappings.isEmpty()) {
            requestMappings = populateRequestMappingFormFieldValues(execution, requestMappings);
        }
        return requestMappings;
    }

    /**
     * Builds one RequestHeader per request-header element; the header value is passed through
     * RestCallValueExpression with this execution before use.
     */
    protected List<RequestHeader> composeRequestHeaders(Map<String, List<ExtensionElement>> extensionElementsMap, DelegateExecution execution) {
        List<RequestHeader> requestHeaders = new ArrayList<>();

        if (extensionElementsMap != null && extensionElementsMap.containsKey("request-header")) {

            List<ExtensionElement> requestMapExtensionElements = extensionElementsMap.get("request-header");

            for (ExtensionElement extensionElement : requestMapExtensionElements) {
                final RequestHeader requestHeader = new RequestHeader(
                        extensionElement.getAttributeValue(EXTENSION_ELEMENT_NAMESPACE, "headerName"),
                        extensionElement.getAttributeValue(EXTENSION_ELEMENT_NAMESPACE, "headerValue"));

                // A missing headerValue stays null and skips expression parsing.
                if(requestHeader.getValue() != null) {
                    requestHeader.setValue(RestCallValueExpression.parse(requestHeader.getValue()).apply(execution));
                }
                requestHeaders.add(requestHeader);
            }
        }
        return requestHeaders;
    }

    /**
     * Replaces each ${name} in the text with the string form of the matching process variable or
     * upload value. Each name is looked up through populateRequestMappingFormFieldValues.
     * jsonTemplate selects JSON string escaping for getObjectValue.
     */
    public String parseStringWithVariables(DelegateExecution execution, String text, RequestMapping originalMapping, boolean jsonTemplate){

        Map<String, RequestMapping> parseVariables = new HashMap<>();
        // match all terms in the text of the form ${something}
        Pattern pattern = Pattern.compile("\\$\\{[^\\}]*\\}");
        Matcher matcher = pattern.matcher(text);
        int start = 0;
        // Each search starts where the last match ended. "${}" spans 3 characters, so start <
        // end-3 fails and it is left as is, while "${a}" spans 4 and passes.
        while(matcher.find(start)){
            // skip empty placeholders like ${}
            if(matcher.start()<matcher.end()-3){
                // strip the surrounding ${ and }
                RequestMapping mapping = new RequestMapping();
                // The temporary mapping uses the very same list object as the original mapping,
                // not a copy.
                mapping.setSourceFormVariableValues(originalMapping.getSourceFormVariableValues());
                String id = text.substring(matcher.start()+2, matcher.end()-1);
                mapping.setSourceFormVariableId(id);
                // The map holds one entry per name, so "${a} and ${a}" makes one lookup and
                // replace() later swaps both occurrences.
                parseVariables.put(id, mapping);
            }
            start = matcher.end();
        }

        if (!parseVariables.isEmpty()) {
            List<RequestMapping> mappingList = new ArrayList<>(parseVariables.values());
            // The populated list holds the same objects as parseVariables, which is why the loop
            // below reads the resolved values from the map.
            mappingList = populateRequestMappingFormFieldValues(execution, mappingList);
            // Matching happened before any replacement, so a ${...} that appears inside an
            // inserted value is not expanded again.
            for (Map.Entry<String,RequestMapping> entry : parseVariables.entrySet()){
                // The single-argument overload passes no execution. These mappings have no static
                // value, so this yields String.valueOf of the resolved variable value, or null.
                String formattedValue = getFormattedStringValue(parseVariables.get(entry.getKey()));
                if (formattedValue != null){
                    // The new mappings carry no static value, so a name that is neither a process
                    // variable nor an upload field has already made
                    // populateRequestMappingFormFieldValues throw. A variable that exists but
                    // holds null fails here instead.
                    // In a JSON template the value is escaped, so quotes or braces in it stay text.
                    text = text.replace("${" + entry.getKey()+"}", jsonTemplate ? String.valueOf(JsonStringEncoder.getInstance().quoteAsString(formattedValue)) : formattedValue);
                }else{
                    throw new ActivitiException("Variable "+entry.getKey() + " has a null value");
                }
            }
        }
        return text;
    }
    

    /**
     * Fills each mapping's type and value in a set order: types from form fields, then types from
     * declared execution variables, then values from uploads or process variables. Returns the
     * same list it received, changed in place, and does nothing when no mapping names a source id.
     */
    protected List<RequestMapping> populateRequestMappingFormFieldValues(DelegateExecution execution,
            List<RequestMapping> mappings) {

        Set<String> neededValues = new HashSet<>();

        for (RequestMapping mapping : mappings) {
            if (!StringUtils.isEmpty(mapping.getSourceFormVariableId())) {
                neededValues.add(mapping.getSourceFormVariableId());
            }
        }

        if (!neededValues.isEmpty()) {

            // Null when the process is not part of an app deployment; type lookup from forms is
            // then skipped.
            List<Form> forms = getAllForms(execution);

            if (forms != null && forms.size() > 0) {

                for (Form form : getAllForms(execution)) {

                    FormDefinitionRepresentation readFormDefinition = readFormDefinition(form);

                    for (FormFieldRepresentation fieldDef : readFormDefinition.listAllFields()) {
                        // Read-only display fields are ignored, so a read-only field never sets a
                        // mapping's type even when its id matches.
                        if (!"readonly".equals(fieldDef.getType()) && !"readonly-text".equals(fieldDef.getType())
                                && neededValues.contains(fieldDef.getId())) {
                            for (RequestMapping mapping : mappings) {
                                if (mapping.getSourceFormVariableId() != null && mapping.getSourceFormVariableId()
                                        .equals(fieldDef.getId())) {
                                    mapping.setSourceFormVariableType(fieldDef.getType());
                                }
                            }
                        }
                    }
                }
            }

            // Runs after the form pass, so a declared execution variable type replaces a type
            // taken from a form field with the same id.
            Map<String, String> executionVariableTypeMappings = getAllExecutionVariableDefinitions(execution);

            for (final String neededValue : neededValues) {

                if (executionVariableTypeMappings.containsKey(neededValue)) {

                    for (RequestMapping mapping : mappings) {
                        if (neededValue.equals(mapping.getSourceFormVariableId())) {
                            mapping.setSourceFormVariableType(executionVariableTypeMappings.get(neededValue));
                        }
                    }

                }
            }

            // All process variables are read once and all related content is loaded once for this
            // step.
            final Map<String, Object> processInstanceVariables = execution.getVariables();
            final Map<String, Map<Long, RelatedContent>> relatedContentMap = getRelatedContentMap(execution);

            for (RequestMapping mapping : mappings) {

                // Only mappings typed "upload" take their value from related content; every other
                // type, including no type, reads process variables.
                if ("upload".equals(mapping.getSourceFormVariableType())) {

                    final Map<Long, RelatedContent> fieldContentMap = relatedContentMap.get(mapping.getSourceFormVariableId());

                    if (fieldContentMap != null && fieldContentMap.size() > 0) {

                        final List<RelatedContent> relatedContentList = new ArrayList<>(fieldContentMap.values());

                        // The first attachment becomes the single value. Which one counts as first
                        // follows the iteration order of the id-keyed HashMap.
                        RelatedContent relatedContent = relatedContentList.get(0);

                        if (!StringUtils.isEmpty(relatedContent.getSourceId())) {

                            String sourceId = relatedContent.getSourceId();

                            // The source id is cut at the first ';' and, only when there is none,
                            // at the first '@': "abc;1.0" gives "abc", "abc@site" gives "abc", and
                            // "a@b;c" gives "a@b".
                            if (sourceId.contains(";")) {
                                sourceId = sourceId.substring(0, sourceId.indexOf(";"));
                            } else if (sourceId.contains("@")) {
                                sourceId = sourceId.substring(0, sourceId.indexOf("@"));
                            }

                            mapping.setSourceFormVariableValue(sourceId);

                        } else {
                            // Without a source id the related content's own id is used, so the
                            // value is not a String here.
                            mapping.setSourceFormVariableValue(relatedContent.getId());
                        }

                        // check for multiple attachments
                        for (int i = 1; i < relatedContentList.size(); i++) {

                            // Further attachments that have no source id are left out of the
                            // extra-value list.
                            relatedContent = relatedContentList.get(i);

                            if (!StringUtils.isEmpty(relatedContent.getSourceId())) {

                                String sourceId = relatedContent.getSourceId();

                                if (sourceId.contains(";")) {
                                    sourceId = sourceId.substring(0, sourceId.indexOf(";"));
                                } else if (sourceId.contains("@")) {
                                    sourceId = sourceId.substring(0, sourceId.indexOf("@"));
                                }
                                mapping.addSourceFormVariableValue(sourceId);
                            }
                        }

                    } else {
                        // An upload field with no stored content fails the step rather than
                        // sending an empty value.
                        throw new ActivitiException(
                                "Related content is not yet available for field " + mapping.getSourceFormVariableId());
                    }

                } else {

                    // A process variable with this id takes priority over a static value and is
                    // stored even when its value is null; only then is the static value kept as a
                    // fallback.
                    if (mapping.getSourceFormVariableId() != null && processInstanceVariables.containsKey(
                            mapping.getSourceFormVariableId())) {

                        final Object variableValue = processInstanceVariables.get(mapping.getSourceFormVariableId());
                        mapping.setSourceFormVariableValue(variableValue);

                    } else if (!StringUtils.isEmpty(mapping.getSourceStaticValue()))  {
                        //leave the static value
                    } else {
                        // Reached for a mapping with neither a known variable nor a static value,
                        // including one with no source id at all, whose message then reads
                        // "Variable null".
                        throw new ActivitiException("Variable " + mapping.getSourceFormVariableId() + " could not be fetched");
                    }
                }
            }
        }
        return mappings;
    }

    /**
     * Groups the process instance's field content first by form field name and then by content id.
     */
    protected Map<String, Map<Long, RelatedContent>> getRelatedContentMap(DelegateExecution execution) {

        final Map<String, Map<Long, RelatedContent>> relatedContentMap = new HashMap<>();

        // Only the first page of 1000 items is read, so content beyond that never reaches the map.
        final Page<RelatedContent> contentPageList = relatedContentService
                .getAllFieldContentForProcessInstance(execution.getProcessInstanceId(), 1000, 0);

        for (RelatedContent relatedContent : contentPageList) {
            // Content not tied to a form field cannot match a mapping and is skipped.
            if (StringUtils.isNotEmpty(relatedContent.getField())) {

                Map<Long, RelatedContent> contentFieldMap = null;

                if (relatedContentMap.get(relatedContent.getField()) != null) {
                    contentFieldMap = relatedContentMap.get(relatedContent.getField());
                } else {
                    contentFieldMap = new HashMap<>();
                }

                contentFieldMap.put(relatedContent.getId(), relatedContent);
                relatedContentMap.put(relatedContent.getField(), contentFieldMap);
            }
        }

        return relatedContentMap;
    }

    /**
     * Gives a JSON tree either from the variable value through valueToTree, or from the static
     * template after substitution.
     */
    protected JsonNode getObjectValue(RequestMapping mapping, ObjectMapper mapper, final DelegateExecution execution) {
        try {
            // The static value is treated as a JSON template. Placeholders are substituted first,
            // then the result must parse as JSON or an ActivitiException is thrown. Without a static
            // value the variable value itself is converted.
            if (StringUtils.isEmpty(mapping.getSourceStaticValue())) {
                return mapper.valueToTree(mapping.getSourceFormVariableValue());
            }
            JsonNode node = mapper.readTree(parseStringWithVariables(execution, mapping.getSourceStaticValue(), mapping, true));
            return node;
        } catch (Exception e) {
            // The log and error messages show the variable value even when the failure came from
            // parsing the template.
            logger.error("error while converting: " + mapping.getSourceFormVariableValue() + " to object", e);
            throw new ActivitiException("error while converting: " + mapping.getSourceFormVariableValue() + " to object", e);
        }
    }

    /**
     * Used when placeholders must not be expanded, so a static value comes back exactly as
     * configured.
     */
    protected String getFormattedStringValue(RequestMapping mapping) {
        return getFormattedStringValue(mapping, null);
    }

    /**
     * A non-empty static value wins over any variable value. With an execution it is expanded as a
     * plain-text template; with null it is returned raw. Every failure is rethrown as
     * ActivitiException.
     */
    protected String getFormattedStringValue(RequestMapping mapping, DelegateExecution execution) {
        String formattedValue = null;
        try {
            if (StringUtils.isNotEmpty(mapping.getSourceStaticValue())) {
                formattedValue = mapping.getSourceStaticValue();
                if (execution != null) {
                    formattedValue = parseStringWithVariables(execution, formattedValue, mapping, false);
                }

            } else if (mapping.getSourceFormVariableValue() != null) {
                formattedValue = String.valueOf(mapping.getSourceFormVariableValue());
            }

            return formattedValue;
        } catch (Exception e) {
            logger.error("error while converting: " + mapping.getSourceFormVariableValue() + " to string", e);
            throw new ActivitiException("error while converting: " + mapping.getSourceFormVariableValue() + " to string", e);
        }
    }

    /**
     * Converts to a Boolean, returning null when there is neither a static value nor a source id.
     */
    protected Boolean getFormattedBooleanValue(RequestMapping mapping) {
        Boolean formattedValue = null;
        try {
            if (!StringUtils.isEmpty(mapping.getSourceStaticValue())) {
                // Boolean.valueOf is true only for "true" ignoring case, so "yes" or "1" become
                // false without an error.
                formattedValue = Boolean.valueOf(mapping.getSourceStaticValue());
            } else if (mapping.getSourceFormVariableId() != null) {

                if ("boolean".equals(mapping.getSourceFormVariableType())) {
                    // A variable typed "boolean" must hold a Boolean; any other object fails the
                    // cast, which is caught and rethrown.
                    formattedValue = (Boolean) mapping.getSourceFormVariableValue();
                } else if ("text".equals(mapping.getSourceFormVariableType()) || "multi-line-text"
                        .equals(mapping.getSourceFormVariableType())) {
                    String value = (String) mapping.getSourceFormVariableValue();
                    formattedValue = Boolean.valueOf(value);
                } else if ("string".equals(mapping.getSourceFormVariableType())) {
                    String value = (String) mapping.getSourceFormVariableValue();
                    formattedValue = Boolean.valueOf(value);
                } else {
                    logger.error("unsupported conversion: " + mapping.getSourceFormVariableType() + " to boolean");
                    throw new ActivitiException("unsupported conversion: " + mapping.getSourceFormVariableType() + " to boolean");
                }
            }

            return formattedValue;
        } catch (Exception e) {
            logger.error("error while converting: " + mapping.getSourceFormVariableValue() + " to boolean", e);
            throw new ActivitiException("error while converting: " + mapping.getSourceFormVariableValue() + " to boolean", e);
        }
    }

    /**
     * Converts to a Long, returning null when there is neither a static value nor a source id.
     * Parse failures such as "12a" are rethrown as ActivitiException.
     */
    protected Long getFormattedLongValue(RequestMapping mapping) {
        Long formattedValue = null;
        try {
            if (!StringUtils.isEmpty(mapping.getSourceStaticValue())) {
                formattedValue = Long.valueOf(mapping.getSourceStaticValue());
            } else if (mapping.getSourceFormVariableId() != null) {
                if ("integer".equals(mapping.getSourceFormVariableType()) || "people".equals(
                        mapping.getSourceFormVariableType()) || "group"
                        .equals(mapping.getSourceFormVariableType())) {
                    // These types are cast to Integer, so a variable that holds a Long or a String
                    // fails the cast and is rethrown.
                    Integer value = (Integer) mapping.getSourceFormVariableValue();
                    formattedValue = value.longValue();
                } else if ("text".equals(mapping.getSourceFormVariableType()) || "multi-line-text"
                        .equals(mapping.getSourceFormVariableType()) || "string"
                        .equals(mapping.getSourceFormVariableType())) {
                    String value = (String) mapping.getSourceFormVariableValue();
                    formattedValue = Long.valueOf(value);
                } else {
                    logger.error("unsupported conversion: " + mapping.getSourceFormVariableType() + " to long");
                    throw new ActivitiException("unsupported conversion: " + mapping.getSourceFormVariableType() + " to long");
                }
            }
            return formattedValue;
        } catch (Exception e) {
            logger.error("error while converting: " + mapping.getSourceFormVariableValue() + " to long", e);
            throw new ActivitiException("error while converting: " + mapping.getSourceFormVariableValue() + " to long", e);
        }
    }

    /**
     * Unlike the other converters it never throws. An unparsable value or an unsupported type is
     * only logged, and null is returned, so the property ends up null.
     */
    protected String getFormattedDateValue(RequestMapping mapping) {
        String formattedValue = null;
        try {
            if (!StringUtils.isEmpty(mapping.getSourceStaticValue())) {
                // DateTime.parse reads an ISO-8601 text, and toString writes it back in ISO form
                // with an offset, so "2020-01-02" comes out with a time and offset added.
                final DateTime value = DateTime.parse(mapping.getSourceStaticValue());
                formattedValue = value.toString();
            } else if (mapping.getSourceFormVariableId() != null) {
                if ("date".equals(mapping.getSourceFormVariableType())) {
                    Date value = (Date) mapping.getSourceFormVariableValue();
                    // A java.util.Date is wrapped in a DateTime in the default time zone before
                    // formatting.
                    formattedValue = new DateTime(value).toString();
                } else if ("text".equals(mapping.getSourceFormVariableType()) || "multi-line-text"
                        .equals(mapping.getSourceFormVariableType()) || "string"
                        .equals(mapping.getSourceFormVariableType()) || "date"
                        .equals(mapping.getSourceFormVariableType())) {
                    String value = (String) mapping.getSourceFormVariableValue();
                    formattedValue = DateTime.parse(value).toString();
                } else {
                    logger.info("unsupported conversion: " + mapping.getSourceFormVariableType() + " to date");
                }
            }
        } catch (Exception e) {
            logger.warn("error while converting: " + mapping.getSourceFormVariableValue() + " to date", e);
        }
        return formattedValue;
    }

    /**
     * Looks a key up directly in a variables map: a missing key gives null, and a key present with
     * a null value gives an empty string.
     */
    protected String getFormattedStringValue(String sourceKey, String sourceType, Map<String, Object> variables) {
        String formattedValue = null;

        if (variables.containsKey(sourceKey)) {
            final Object value = variables.get(sourceKey);

            if (value != null) {
                formattedValue = String.valueOf(value);
            } else {
                logger.info("variable with key " + sourceKey + " has null value; setting empty String");
                formattedValue = "";
            }
        }
        return formattedValue;
    }

    /**
     * Walks from the process definition to its deployment and then to the app deployment, and
     * returns that app's forms, or null when there is no app deployment.
     */
    protected List<Form> getAllForms(DelegateExecution execution) {

        final ProcessDefinition processDefinition = repositoryService
                .getProcessDefinition(execution.getProcessDefinitionId());
        RuntimeAppDeployment appDeployment = runtimeAppDeploymentRepository
                .findByDeploymentId(processDefinition.getDeploymentId());

        List<Form> forms = null;

        if (appDeployment != null) {
            forms = formRepository.findByAppDeploymentId(appDeployment.getId());
        }

        return forms;
    }

    /**
     * Collects executionvariables elements from every process and from its service, receive and
     * script tasks, and maps each variableName to its variableType.
     */
    protected HashMap<String, String> getAllExecutionVariableDefinitions(DelegateExecution execution) {

        final BpmnModel bpmnModel = repositoryService.getBpmnModel(execution.getProcessDefinitionId());

        final List<ExtensionElement> executionVariablesExtensionElements = new ArrayList<>();

        for (final org.activiti.bpmn.model.Process process : bpmnModel.getProcesses()) {

            final Map<String, List<ExtensionElement>> processExtensionElements = process.getExtensionElements();

            if (processExtensionElements.containsKey("executionvariables")) {
                executionVariablesExtensionElements.addAll(processExtensionElements.get("executionvariables"));
            }

            final List<FlowElement> executionVariablesFlowElements = new ArrayList<>();
            // The true flag also collects tasks nested in subprocesses.
            executionVariablesFlowElements.addAll(process.findFlowElementsOfType(ServiceTask.class, true));
            executionVariablesFlowElements.addAll(process.findFlowElementsOfType(ReceiveTask.class, true));
            executionVariablesFlowElements.addAll(process.findFlowElementsOfType(ScriptTask.class, true));


            for (final FlowElement flowElement : executionVariablesFlowElements) {

                if (flowElement.getExtensionElements().containsKey("executionvariables")) {
                    executionVariablesExtensionElements
                            .addAll(flowElement.getExtensionElements().get("executionvariables"));
                }
            }
        }

        final HashMap<String, String> executionVariableTypeMapping = new HashMap<>();

        for (final ExtensionElement extensionElement : executionVariablesExtensionElements) {
            // A name declared more than once keeps the type of the element added last.
            executionVariableTypeMapping.put(
                    extensionElement.getAttributeValue(EXTENSION_ELEMENT_NAMESPACE, "variableName"),
                    extensionElement.getAttributeValue(EXTENSION_ELEMENT_NAMESPACE, "variableType"));
        }

        return executionVariableTypeMapping;
    }

    /**
     * Parses the stored JSON definition of a form; a parse error is logged with the form id and
     * rethrown as FormValidationException.
     */
    protected FormDefinitionRepresentation readFormDefinition(Form form) {
        try {
            return new ObjectMapper().readValue(form.getDefinition(), FormDefinitionRepresentation.class);
        } catch (IOException e) {
            logger.error("Error reading form " + form.getId(), e);
            throw new FormValidationException("Could not read form definition" + e.getMessage());
        }

    }

    /**
     * Working state for one JSON property: its target name and type, plus the source it is filled
     * from and the resolved value. Non-static, so each instance is tied to the executor instance.
     */
    private class RequestMapping {

        private String targetPropertyName;

        private String targetPropertyType;

        /**
         * Configured literal or ${...} template; when non-empty it takes priority in every
         * converter.
         */
        private String sourceStaticValue;

        private String sourceFormVariableId;

        private String sourceFormVariableType;

        /**
         * The single resolved value: a process variable, an upload's trimmed source id, or a
         * related content id.
         */
        private Object sourceFormVariableValue;

        /**
         * Extra upload values beyond the first; executeAction sends one repeat request for each of
         * these when the target is actionedUponNode.
         */
        private List<String> sourceFormVariableValues = new ArrayList<>();

        public RequestMapping() {
        }

        public String getTargetPropertyName() {
            return targetPropertyName;
        }

        public void setTargetPropertyName(String targetPropertyName) {
            this.targetPropertyName = targetPropertyName;
        }

        public String getTargetPropertyType() {
            return targetPropertyType;
        }

        public void setTargetPropertyType(String targetPropertyType) {
            this.targetPropertyType = targetPropertyType;
        }

        public String getSourceStaticValue() {
            return sourceStaticValue;
        }

        public void setSourceStaticValue(String sourceStaticValue) {
            this.sourceStaticValue = sourceStaticValue;
        }

        public String getSourceFormVariableId() {
            return sourceFormVariableId;
        }

        public void setSourceFormVariableId(String sourceFormVariableId) {
            this.sourceFormVariableId = sourceFormVariableId;
        }

        public String getSourceFormVariableType() {
            return sourceFormVariableType;
        }

        public void setSourceFormVariableType(String sourceFormVariableType) {
            this.sourceFormVariableType = sourceFormVariableType;
        }

        public Object getSourceFormVariableValue() {
            return sourceFormVariableValue;
        }

        public void setSourceFormVariableValue(Object sourceFormVariableValue) {
            this.sourceFormVariableValue = sourceFormVariableValue;
        }

        public List<String> getSourceFormVariableValues() {
            return sourceFormVariableValues;
        }

        /**
         * Stores the list passed in as is, so parseStringWithVariables mappings and the original
         * mapping end up sharing one list.
         */
        public void setSourceFormVariableValues(List<String> sourceFormVariableValues) {
            this.sourceFormVariableValues = sourceFormVariableValues;
        }

        public void addSourceFormVariableValue(String value) {
            sourceFormVariableValues.add(value);
        }


    }

    /**
     * Name and value pair added to the request; the value is replaced after expression evaluation
     * in composeRequestHeaders.
     */
    private class RequestHeader {

        private String name;
        private String value;

        public RequestHeader(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
