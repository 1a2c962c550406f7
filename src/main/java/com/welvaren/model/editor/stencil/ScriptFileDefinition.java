/*
 * Carries a script file's id, name and filename as a plain bean. The no-argument constructor and
 * the setters fill it field by field, while the second constructor copies all three values from a
 * domain script file.
 */
package com.welvaren.model.editor.stencil;

import com.welvaren.domain.editor.AbstractScriptFile;

/** A script file a form stencil item loads. */
public class ScriptFileDefinition {

    private Long id;

    private String name;

    private String filename;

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

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public ScriptFileDefinition() {
    }

    /**
     * Reads the three getters once. A null script file throws a NullPointerException here.
     */
    public ScriptFileDefinition(AbstractScriptFile scriptFile) {
        this.id = scriptFile.getId();
        this.name = scriptFile.getName();
        this.filename = scriptFile.getFilename();
    }
}
