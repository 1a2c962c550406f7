/*
 * Stores a row that links a task id to the order of its checklist; the order is opaque text that
 * the caller writes and reads.
 */
package com.welvaren.domain.runtime;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * The order of a task's checklist (its sub-tasks), kept as the JSON of a ChecklistOrderRepresentation.
 */
@Entity
@Table(name = "RT_CHECKLIST_ORDER")
public class ChecklistOrder {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The task is referenced by its string id only, with no mapped relation.
     */
    private String taskId;

    /**
     * Large-object column, so a long order list is not limited to a fixed length.
     */
    @Lob
    private String itemsOrder;

    public Long getId() {
        return id;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getItemsOrder() {
        return itemsOrder;
    }

    public void setItemsOrder(String itemsOrder) {
        this.itemsOrder = itemsOrder;
    }
}
