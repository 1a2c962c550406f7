package com.welvaren.service.api;

import com.welvaren.domain.runtime.RuntimeScriptFile;

/**
 * The merged library script file of a tenant, kept for a while after it was read.
 */
public interface ScriptFileLibraryCache {

    /**
     * Null when the tenant has none. A null tenant id stands for the scripts of users without a
     * tenant.
     */
    RuntimeScriptFile getScriptFile(Long tenantId);

}
