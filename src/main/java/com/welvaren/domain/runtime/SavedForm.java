/*
 * A JPA entity for RT_SAVED_FORM tying a Form to a task id and to the JSON of the field values
 * entered so far. The form is eagerly joined through form_id by the JPA default; the task is only
 * a string id.
 */
package com.welvaren.domain.runtime;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Form values saved on a task without completing it. fieldsValueDefinition holds the values as JSON.
 */
@Entity
@Table(name = "RT_SAVED_FORM")
public class SavedForm {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Many saved rows can reference one Form; the form must already exist as an entity when it is
     * set here.
     */
    @ManyToOne
    @JoinColumn(name = "form_id")
    private Form form;

    /**
     * A plain string id; nothing in the entity stops two saved rows from existing for the same
     * task.
     */
    private String taskId;

    /**
     * A large object, so the values JSON has no fixed length limit.
     */
    @Lob
    private String fieldsValueDefinition;

    public Long getId() {
        return id;
    }

    public Form getForm() {
        return form;
    }

    public void setForm(Form form) {
        this.form = form;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getFieldsValueDefinition() {
        return fieldsValueDefinition;
    }

    public void setFieldsValueDefinition(String fieldsValueDefinition) {
        this.fieldsValueDefinition = fieldsValueDefinition;
    }
}
