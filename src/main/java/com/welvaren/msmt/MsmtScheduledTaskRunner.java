/*
 * Runs one scheduled task once for each tenant id returned by the tenant repository, binding that
 * tenant as the current tenant around each run. Failures are logged per tenant, and the finally
 * block clears the binding, so one tenant's exception neither stops the remaining tenants nor
 * leaks its id into the next iteration.
 */
package com.welvaren.msmt;

import com.welvaren.repository.idm.TenantRepository;
import com.welvaren.scheduling.ScheduledTask;
import com.welvaren.scheduling.ScheduledTaskRunner;
import com.welvaren.security.SecurityUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class MsmtScheduledTaskRunner implements ScheduledTaskRunner {

    private static final Logger logger = LoggerFactory.getLogger(MsmtScheduledTaskRunner.class);

    @Autowired
    private TenantRepository tenantRepository;

    @Override
    public void runTask(ScheduledTask scheduledTask) {
        List<Long> tenantIds = tenantRepository.findTenantIds();
        for (Long tenantId : tenantIds) {

            SecurityUtils.setCurrentTenantId(tenantId);

            try {
                scheduledTask.executeTask();

            } catch (Exception e) {
                logger.error("failed to execute scheduled task '" + scheduledTask.getName() + "' on tenant " + tenantId, e);

            } finally {
                SecurityUtils.clearCurrentTenantId();
            }
        }
    }
}
