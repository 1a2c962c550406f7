package com.welvaren.model.runtime;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of a saved filter (e.g. "sort", "state", "assignment"), as the client sent them.
 * They are stored as JSON and given back unchanged.
 */
public abstract class FilterRepresentation {

    protected Map<String, Object> params = new LinkedHashMap<String, Object>();

    @JsonAnyGetter
    public Map<String, Object> getParams() {
        return params;
    }

    @JsonAnySetter
    public void setParam(String name, Object value) {
        params.put(name, value);
    }
}
