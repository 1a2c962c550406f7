package com.welvaren.model.runtime;

import java.util.List;

/**
 * The order of a task's checklist: the subtask ids, first to last.
 */
public class ChecklistOrderRepresentation {

    protected List<String> order;

    public List<String> getOrder() {
        return order;
    }

    public void setOrder(List<String> order) {
        this.order = order;
    }
}
