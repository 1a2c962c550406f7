/*
 * Jackson bean whose type string says which other fields apply. All four fields are stored side by
 * side. Nothing here clears the ones the type does not use, checks that type holds one of its two
 * values, or requires the matching fields to be set. Unknown JSON properties are skipped on read.
 */
package com.welvaren.model.editor.kickstart;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Where a human step's notification e-mail comes from: type "template" (a stored template) or
 * "custom" (subject and text given here).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EmailTemplateSource {

    /**
     * Free string rather than an enum, so any value read from JSON is kept.
     */
    protected String type;
    protected EmailTemplateSourceTemplate template;
    /**
     * Plain strings; nothing in this class parses them or fills in placeholders.
     */
    protected String templateSubject;
    protected String templateText;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public EmailTemplateSourceTemplate getTemplate() {
        return template;
    }

    public void setTemplate(EmailTemplateSourceTemplate template) {
        this.template = template;
    }

    public String getTemplateSubject() {
        return templateSubject;
    }

    public void setTemplateSubject(String templateSubject) {
        this.templateSubject = templateSubject;
    }

    public String getTemplateText() {
        return templateText;
    }

    public void setTemplateText(String templateText) {
        this.templateText = templateText;
    }

}
