package com.welvaren.model.editor.form;

import java.util.List;

/**
 * A choice field (dropdown, radio buttons, typeahead) whose options may come from a REST call;
 * the call sends the request headers listed here.
 */
public class RestFieldRepresentation extends FormFieldRepresentation {

    protected List<RequestHeaderRepresentation> requestHeaders;

    public List<RequestHeaderRepresentation> getRequestHeaders() {
        return requestHeaders;
    }

    public void setRequestHeaders(List<RequestHeaderRepresentation> requestHeaders) {
        this.requestHeaders = requestHeaders;
    }
}
