/*
 * Holds the settings of a REST call step as a plain bean: the target as an endpoint reference
 * and/or a URL, the HTTP method, a JSON request template, property-level request and response
 * mappings, and extra headers. Nothing here validates the method name or chooses between endpoint
 * and URL when both are set.
 */
package com.welvaren.model.editor.kickstart;

import java.util.List;

/**
 * Calls a REST endpoint (a configured endpoint and/or a URL) and maps request and response.
 */
public class RestCallStepDefinition extends StepDefinition {

    protected NamedObject endpoint;
    protected String restUrl;
    /**
     * A free string rather than an enum, so any value, including null or an unknown method, is
     * accepted here.
     */
    protected String httpMethod;
    protected String requestMappingJSONTemplate;
    /**
     * Each list is null when unset and stored as passed. Request mappings supply properties of the
     * JSON request, and response mappings copy response properties into process variables.
     */
    protected List<RestRequestMappingRepresentation> requestMappings;
    protected List<RestResponseMappingRepresentation> responseMappings;
    protected List<RestHeaderRepresentation> requestHeaders;

    public NamedObject getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(NamedObject endpoint) {
        this.endpoint = endpoint;
    }

    public String getRestUrl() {
        return restUrl;
    }

    public void setRestUrl(String restUrl) {
        this.restUrl = restUrl;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public String getRequestMappingJSONTemplate() {
        return requestMappingJSONTemplate;
    }

    public void setRequestMappingJSONTemplate(String requestMappingJSONTemplate) {
        this.requestMappingJSONTemplate = requestMappingJSONTemplate;
    }

    public List<RestRequestMappingRepresentation> getRequestMappings() {
        return requestMappings;
    }

    public void setRequestMappings(List<RestRequestMappingRepresentation> requestMappings) {
        this.requestMappings = requestMappings;
    }

    public List<RestResponseMappingRepresentation> getResponseMappings() {
        return responseMappings;
    }

    public void setResponseMappings(List<RestResponseMappingRepresentation> responseMappings) {
        this.responseMappings = responseMappings;
    }

    public List<RestHeaderRepresentation> getRequestHeaders() {
        return requestHeaders;
    }

    public void setRequestHeaders(List<RestHeaderRepresentation> requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

}
