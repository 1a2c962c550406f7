/*
 * Jackson bean that refers to a stored e-mail template by Long id and name; unknown JSON
 * properties are skipped on read.
 */
package com.welvaren.model.editor.kickstart;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A stored e-mail template by id and name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EmailTemplateSourceTemplate {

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
