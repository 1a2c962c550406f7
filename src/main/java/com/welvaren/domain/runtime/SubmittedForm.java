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
 * The values a user submitted with a form: on a task (taskId set) or when starting a process
 * instance (processId set, no taskId). fieldsValueDefinition holds the values as JSON.
 */
@Entity
@Table(name = "RT_SUBMITTED_FORM")
public class SubmittedForm {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    @JoinColumn(name = "form_id")
    private Form form;

    private String taskId;

    private String processId;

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

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public String getFieldsValueDefinition() {
        return fieldsValueDefinition;
    }

    public void setFieldsValueDefinition(String fieldsValueDefinition) {
        this.fieldsValueDefinition = fieldsValueDefinition;
    }
}
