package com.welvaren.model.runtime;

import com.welvaren.domain.runtime.UserFilter;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A filter a user saved: its name, icon, place in the user's list (index), the app it belongs to
 * (none for filters outside apps), its type ("task" or "process") and its parameters.
 */
public abstract class UserFilterRepresentation<T extends FilterRepresentation> {

    protected Long id;
    protected String name;
    protected Long appId;
    protected String icon;
    protected Integer index;
    protected String type;
    protected T filter;

    public UserFilterRepresentation() {
    }

    /**
     * Copies the stored filter without its parameters, which are JSON text there: callers set
     * them.
     */
    public UserFilterRepresentation(UserFilter userFilter) {
        this.id = userFilter.getId();
        this.name = userFilter.getName();
        this.appId = userFilter.getAppId();
        this.icon = userFilter.getIcon();
        this.index = userFilter.getIndex();
        this.type = userFilter.getType();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getAppId() {
        return appId;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    /**
     * Set by the subclass (or the stored filter), never by a client.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public String getType() {
        return type;
    }

    public T getFilter() {
        return filter;
    }

    public void setFilter(T filter) {
        this.filter = filter;
    }
}
