package com.welvaren.service.runtime;

import com.welvaren.domain.runtime.RuntimeScriptFile;
import com.welvaren.repository.runtime.RuntimeScriptFileRepository;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

/**
 * The runtime script file of one script type per tenant, as merged by the stencil set service.
 * Found files are kept for cache.scriptfiles.max.age seconds; a tenant without a file is looked up
 * again on the next call. The stored content of a merged file is replaced in place, so a kept
 * entry still points at the current script.
 */
public abstract class AbstractScriptFileCache {

    @Autowired
    protected RuntimeScriptFileRepository runtimeScriptFileRepository;

    @Value("${cache.scriptfiles.max.size:1024}")
    protected long maxSize;

    @Value("${cache.scriptfiles.max.age:30}")
    protected long maxAgeSeconds;

    // keyed by tenant id; empty for the scripts of users without a tenant
    protected Cache<Optional<Long>, RuntimeScriptFile> cache;

    @PostConstruct
    protected void initCache() {
        cache = CacheBuilder.newBuilder().maximumSize(maxSize).expireAfterWrite(maxAgeSeconds, TimeUnit.SECONDS).build();
    }

    /**
     * The script type of the cached files (3 for form controllers, 2 for libraries).
     */
    protected abstract Integer getScriptType();

    public RuntimeScriptFile getScriptFile(Long tenantId) {
        Optional<Long> key = Optional.ofNullable(tenantId);
        RuntimeScriptFile scriptFile = cache.getIfPresent(key);
        if (scriptFile == null) {
            List<RuntimeScriptFile> scriptFiles = null;
            if (tenantId != null) {
                scriptFiles = runtimeScriptFileRepository.findByTenantIdAndScriptType(tenantId, getScriptType());
            } else {
                scriptFiles = runtimeScriptFileRepository.findByTenantIdIsNullAndScriptType(getScriptType());
            }

            // The stencil set service keeps one merged file per tenant and type and updates the first.
            if (scriptFiles != null && !scriptFiles.isEmpty()) {
                scriptFile = scriptFiles.get(0);
                cache.put(key, scriptFile);
            }
        }
        return scriptFile;
    }

}
