/*
 * Jackson bean for a template reference; on read, unknown JSON properties are skipped, so only id
 * and name are kept.
 */
package com.welvaren.model.editor.kickstart;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The document template a generate-document step uses.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DocumentTemplateReference {

    /**
     * Boxed, so an absent id stays null instead of becoming zero.
     */
    protected Long id;
    protected String name;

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

}
