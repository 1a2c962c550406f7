package com.welvaren.service.runtime;

import com.welvaren.service.api.ScriptFileLibraryCache;

import org.springframework.stereotype.Service;

/**
 * The merged library scripts (script type 2) per tenant.
 */
@Service
public class ScriptFileLibraryCacheImpl extends AbstractScriptFileCache implements ScriptFileLibraryCache {

    @Override
    protected Integer getScriptType() {
        return 2;
    }

}
