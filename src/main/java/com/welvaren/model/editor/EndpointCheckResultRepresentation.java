package com.welvaren.model.editor;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The outcome of an endpoint check: the URL called, the status code and reason (or an error
 * message) and the JSON body of the answer.
 */
public class EndpointCheckResultRepresentation {

    protected String endpointUrl;
    protected int statusCode;
    protected String responseMessage;
    protected JsonNode responseEntity;

    public EndpointCheckResultRepresentation() {
    }

    public EndpointCheckResultRepresentation(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    public String getEndpointUrl() {
        return endpointUrl;
    }

    public void setEndpointUrl(String endpointUrl) {
        this.endpointUrl = endpointUrl;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    public JsonNode getResponseEntity() {
        return responseEntity;
    }

    public void setResponseEntity(JsonNode responseEntity) {
        this.responseEntity = responseEntity;
    }
}
