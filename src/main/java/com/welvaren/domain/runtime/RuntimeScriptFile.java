package com.welvaren.domain.runtime;

import com.welvaren.domain.editor.AbstractScriptFile;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A tenant's script file as deployed for forms at run time (the tenant is null for the rows without a
 * tenant). scriptType 1 is a stencil's own file, 2 the merged libraries, 3 the merged controllers.
 * The script text is in the content storage under contentStoreId.
 */
@Entity
@Table(name = "RT_SCRIPT_FILE")
public class RuntimeScriptFile extends AbstractScriptFile {

    private Long scriptId;

    public Long getScriptId() {
        return scriptId;
    }

    public void setScriptId(Long scriptId) {
        this.scriptId = scriptId;
    }
}
