/*
 * Pairs every value field with a boolean flag that only that field's setter raises. Code applying
 * the update must check isXSet before reading getX, because getX alone cannot tell a value that
 * was left out from one sent as null, or a priority that was left out from one sent as 0.
 */
package com.welvaren.model.runtime;

import java.util.Date;

/**
 * Changes to a task. Each property counts as given once its setter is called, also when it is
 * set to null, so a client can clear a value by sending it as null; properties left out of the
 * request stay unchanged.
 */
public class TaskUpdateRepresentation {

    protected String name;
    protected String description;
    protected Date dueDate;
    protected String category;
    protected String formKey;
    /**
     * A primitive int, so it reads 0 when not given. isPrioritySet is the only way to tell a
     * missing priority from 0, and a priority cannot be cleared to null.
     */
    protected int priority;
    protected String parentTaskId;

    /**
     * The flags start false and are never reset; calling a setter again keeps its flag true.
     */
    protected boolean nameSet;
    protected boolean descriptionSet;
    protected boolean dueDateSet;
    protected boolean categorySet;
    protected boolean formKeySet;
    protected boolean prioritySet;
    protected boolean parentTaskIdSet;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        // The flag is raised before anyone checks the value, so setName(null) counts as given.
        this.nameSet = true;
    }

    public boolean isNameSet() {
        return nameSet;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
        this.descriptionSet = true;
    }

    public boolean isDescriptionSet() {
        return descriptionSet;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
        this.dueDateSet = true;
    }

    public boolean isDueDateSet() {
        return dueDateSet;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
        this.categorySet = true;
    }

    public boolean isCategorySet() {
        return categorySet;
    }

    public String getFormKey() {
        return formKey;
    }

    public void setFormKey(String formKey) {
        this.formKey = formKey;
        this.formKeySet = true;
    }

    public boolean isFormKeySet() {
        return formKeySet;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * For example, setPriority(0) stores 0 and sets prioritySet to true. Without the call,
     * getPriority also returns 0, but prioritySet stays false.
     */
    public void setPriority(int priority) {
        this.priority = priority;
        this.prioritySet = true;
    }

    public boolean isPrioritySet() {
        return prioritySet;
    }

    public String getParentTaskId() {
        return parentTaskId;
    }

    public void setParentTaskId(String parentTaskId) {
        this.parentTaskId = parentTaskId;
        this.parentTaskIdSet = true;
    }

    /**
     * Reports only whether setParentTaskId was called, not whether the id it was given is
     * non-null.
     */
    public boolean isParentTaskIdSet() {
        return parentTaskIdSet;
    }
}
