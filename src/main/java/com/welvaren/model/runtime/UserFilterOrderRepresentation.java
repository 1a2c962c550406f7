package com.welvaren.model.runtime;

import java.util.List;

/**
 * A new order for a user's filters of one app (or of no app): the filter ids, first to last.
 */
public class UserFilterOrderRepresentation {

    protected Long appId;
    protected List<Long> order;

    public Long getAppId() {
        return appId;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    public List<Long> getOrder() {
        return order;
    }

    public void setOrder(List<Long> order) {
        this.order = order;
    }
}
