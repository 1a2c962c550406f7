/*
 * Collects what is needed to send an email about one workflow task: the task, a set of recipient
 * addresses, subject and body text, template id and type, group, creator and a variables map. The
 * two-argument constructor fills the template fields from an "email-template" extension element of
 * the process model, while the one-argument constructor leaves them for the setters. getTenantId
 * turns the task's tenant string into a number.
 */
package com.welvaren.service.common;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.engine.task.Task;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class UserTaskEmailDetails {

    public enum TaskAssignee {
        USER, EMAIL, CANDIDATE_USER, CANDIDATE_GROUP
    }

    private Task task;
    /**
     * Starts empty so callers can add addresses without a null check, and as a HashSet it keeps
     * one copy of an address added twice. setEmails replaces the set object itself.
     */
    private Set<String> emails = new HashSet<>();
    private String textEmailSubject;
    private String textEmailTemplate;
    private Long groupId;
    private String groupName;
    private Long emailTemplateId;
    private String emailTemplateType;
    private String taskCreator;
    private Map<String, Object> variables = new HashMap<>();
    
    /**
     * The extension map must not be null, since setEmailTemplateFields calls get on it; a map
     * without an "email-template" entry leaves every template field null.
     */
    public UserTaskEmailDetails(Task task, Map<String, List<ExtensionElement>> extensionElements) {
        this.task = task;
        setEmailTemplateFields(extensionElements);
    }

    public UserTaskEmailDetails(Task task) {
        this.task = task;
    }
    
    public Task getTask() {
        return task;
    }

    public void setTask(Task task) {
        this.task = task;
    }

    public String getTextEmailSubject() {
        return textEmailSubject;
    }

    public void setTextEmailSubject(String textEmailSubject) {
        this.textEmailSubject = textEmailSubject;
    }

    public String getTextEmailTemplate() {
        return textEmailTemplate;
    }

    public void setTextEmailTemplate(String textEmailTemplate) {
        this.textEmailTemplate = textEmailTemplate;
    }

    public Long getEmailTemplateId() {
        return emailTemplateId;
    }

    public void setEmailTemplateId(Long emailTemplateId) {
        this.emailTemplateId = emailTemplateId;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }
    
    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getEmailTemplateType() {
        return emailTemplateType;
    }

    public void setEmailTemplateType(String emailTemplateType) {
        this.emailTemplateType = emailTemplateType;
    }

    public Set<String> getEmails() {
        return emails;
    }

    public void setEmails(Set<String> emails) {
        this.emails = emails;
    }

    public String getTaskCreator() {
        return taskCreator;
    }

    public void setTaskCreator(String taskCreator) {
        this.taskCreator = taskCreator;
    }
    
    public Map<String, Object> getVariables() {
        return variables;
    }

    public void setVariables(Map<String, Object> variables) {
        this.variables = variables;
    }



    /**
     * A null or blank tenant string gives 0; otherwise every run of non-digit characters is
     * removed and the remaining digits are parsed, so "tenant-42" becomes 42 and "a1b2" becomes
     * 12.
     */
    public Long getTenantId() {
        String tenantId = getTask().getTenantId();
        if (StringUtils.isBlank(tenantId)) {
            return 0L;
        }
        return Long.parseLong(tenantId.replaceAll("\\D+",""));
    }
    
    /**
     * Only the first element listed under "email-template" is used, and its attributes are read
     * with no namespace. The type falls back to "default" when absent; the id, subject and body
     * are set only when present, and a non-numeric id makes Long.parseLong throw
     * NumberFormatException.
     */
    private void setEmailTemplateFields(Map<String, List<ExtensionElement>> extensionElements) {
        List<ExtensionElement> emailTemplateEmailList = extensionElements.get("email-template");
        if (CollectionUtils.isNotEmpty(emailTemplateEmailList)) {
            ExtensionElement extensionElement = emailTemplateEmailList.get(0);
            String emailTemplateType = extensionElement.getAttributeValue(null, "email-template-type");
            String emailTemplateIdString = extensionElement.getAttributeValue(null, "email-template-id");
            String emailTemplateSubject = extensionElement.getAttributeValue(null, "email-template-subject");
            String emailTemplateBody = extensionElement.getElementText();

            setEmailTemplateType(Optional.ofNullable(emailTemplateType).orElse("default"));
            Optional.ofNullable(emailTemplateIdString).map(Long::parseLong).ifPresent(this::setEmailTemplateId);
            Optional.ofNullable(emailTemplateSubject).ifPresent(this::setTextEmailSubject);
            Optional.ofNullable(emailTemplateBody).ifPresent(this::setTextEmailTemplate);
        }
    }
    
    
}
