package com.welvaren.domain.editor;

import com.welvaren.domain.idm.User;

import java.util.Date;

/**
 * A script file as the stencil-set code reads it: an editor script file or its run-time copy.
 * scriptType 1 is a stencil's own file, 2 the merged libraries, 3 the merged controllers.
 */
public abstract class AbstractScriptFile {

    public abstract Long getId();

    public abstract String getName();

    public abstract String getFilename();

    public abstract Integer getScriptType();

    public abstract Long getTenantId();

    public abstract Long getVersion();

    public abstract String getContentStoreId();

    public abstract Long getContentSize();

    public abstract Date getCreated();

    public abstract User getCreatedBy();
}
