package com.welvaren.msmt;

import com.welvaren.security.SecurityUtils;

import java.util.concurrent.Callable;

/**
 * Calls the wrapped callable with the given tenant set as the current tenant of the running thread.
 */
public class MsmtCallable<T> implements Callable<T> {

    protected Long tenantId;
    protected Callable<T> callable;

    public MsmtCallable(Long tenantId, Callable<T> callable) {
        this.tenantId = tenantId;
        this.callable = callable;
    }

    @Override
    public T call() throws Exception {
        SecurityUtils.setCurrentTenantId(tenantId);
        try {
            return callable.call();
        } finally {
            SecurityUtils.clearCurrentTenantId();
        }
    }
}
