package com.welvaren.service.runtime;

import com.welvaren.service.api.ScriptFileControllerCache;

import org.springframework.stereotype.Service;

/**
 * The merged form controller scripts (script type 3) per tenant.
 */
@Service
public class ScriptFileControllerCacheImpl extends AbstractScriptFileCache implements ScriptFileControllerCache {

    @Override
    protected Integer getScriptType() {
        return 3;
    }

}
