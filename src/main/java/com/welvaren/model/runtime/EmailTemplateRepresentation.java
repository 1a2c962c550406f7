/*
 * Carries an email template between the REST layer and its callers. The entity constructor copies
 * id, tenant, name, subject and system template id, and the setters let callers fill in or change
 * values afterwards.
 */
package com.welvaren.model.runtime;

import com.welvaren.domain.runtime.EmailTemplate;

/**
 * An email template as the REST layer shows it. Built from an entity it carries no template body:
 * callers that show the body set it themselves.
 */
public class EmailTemplateRepresentation {

    protected Long id;
    protected Long tenantId;
    protected String name;
    protected String subject;
    /**
     * Stays null after the entity constructor; only setTemplate fills it.
     */
    protected String template;
    protected String systemTemplateId;

    /**
     * Leaves every field null, so all values come from the setters.
     */
    public EmailTemplateRepresentation() {
    }

    public EmailTemplateRepresentation(EmailTemplate emailTemplate) {
        this.id = emailTemplate.getId();
        this.tenantId = emailTemplate.getTenantId();
        this.name = emailTemplate.getName();
        this.subject = emailTemplate.getSubject();
        this.systemTemplateId = emailTemplate.getSystemTemplateId();
    }

    /**
     * There is no setter for id, so outside this package and its subclasses it comes only from the
     * entity constructor.
     */
    public Long getId() {
        return id;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public String getSystemTemplateId() {
        return systemTemplateId;
    }

    public void setSystemTemplateId(String systemTemplateId) {
        this.systemTemplateId = systemTemplateId;
    }
}
