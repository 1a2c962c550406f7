/*
 * A JPA entity for RT_EMAIL_TEMPLATE holding a tenant's email subject and body text, an optional
 * string link to a system template, and creation data. All members are plain accessors, so any
 * rendering of subject and template happens outside this class.
 */
package com.welvaren.domain.runtime;

import com.welvaren.domain.idm.User;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * An email template of a tenant: either a tenant's own version of a system template (systemTemplateId
 * set) or a custom template (systemTemplateId null). subject and template are FreeMarker text.
 */
@Entity
@Table(name = "RT_EMAIL_TEMPLATE")
public class EmailTemplate {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    /**
     * The column is 1024 characters long, so a longer subject does not fit; whether it is cut or
     * rejected depends on the database.
     */
    @Column(length = 1024)
    private String subject;

    /**
     * A large object, so the body has no fixed length limit, unlike subject.
     */
    @Lob
    private String template;

    private Long tenantId;

    /**
     * A plain string column, not a mapped relation, so JPA neither loads nor checks the system
     * template it names.
     */
    private String systemTemplateId;

    @Temporal(TemporalType.TIMESTAMP)
    private Date created;

    /**
     * An eager many-to-one by default, joined through created_by.
     */
    @ManyToOne
    @JoinColumn(name = "created_by")
    private User createdBy;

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

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public String getSystemTemplateId() {
        return systemTemplateId;
    }

    public void setSystemTemplateId(String systemTemplateId) {
        this.systemTemplateId = systemTemplateId;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public User getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(User createdBy) {
        this.createdBy = createdBy;
    }
}
