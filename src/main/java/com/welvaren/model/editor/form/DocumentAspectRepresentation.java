package com.welvaren.model.editor.form;

/**
 * A content-repository aspect added to a published document, by aspect name (e.g. "cm:titled").
 */
public class DocumentAspectRepresentation {

    protected String aspectName;

    public String getAspectName() {
        return aspectName;
    }

    public void setAspectName(String aspectName) {
        this.aspectName = aspectName;
    }
}
