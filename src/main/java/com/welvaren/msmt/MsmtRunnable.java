package com.welvaren.msmt;

import com.welvaren.security.SecurityUtils;

/**
 * Runs the wrapped runnable with the given tenant set as the current tenant of the running thread.
 */
public class MsmtRunnable implements Runnable {

    protected Long tenantId;
    protected Runnable runnable;

    public MsmtRunnable(Long tenantId, Runnable runnable) {
        this.tenantId = tenantId;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        SecurityUtils.setCurrentTenantId(tenantId);
        try {
            runnable.run();
        } finally {
            SecurityUtils.clearCurrentTenantId();
        }
    }
}
