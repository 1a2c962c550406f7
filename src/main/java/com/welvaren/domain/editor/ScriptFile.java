package com.welvaren.domain.editor;

import javax.persistence.Entity;
import javax.persistence.Table;

/** A script file uploaded for a form stencil set; the text is in the content storage. */
@Entity
@Table(name = "ED_SCRIPT_FILE")
public class ScriptFile extends AbstractScriptFile {

    private Long stencilSetId;

    public Long getStencilSetId() {
        return stencilSetId;
    }

    public void setStencilSetId(Long stencilSetId) {
        this.stencilSetId = stencilSetId;
    }
}
