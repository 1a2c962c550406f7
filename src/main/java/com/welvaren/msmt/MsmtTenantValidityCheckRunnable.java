/*
 * Periodically reconciles the tenant-specific parts of the process engine with the tenant table.
 * After construction it schedules itself on a cron trigger, and each run loads all tenants and
 * then syncs first the tenant-aware data source and then the tenant-aware async executor. Both
 * syncs follow the same pattern: register missing entries for tenants this node manages, then
 * remove entries whose tenant no longer exists. Either step does nothing when the injected bean is
 * not the tenant-aware type or reports null for its registered ids.
 */
package com.welvaren.msmt;

import com.welvaren.conf.MsmtProperties;
import com.welvaren.database.TenantAwareDataSource;
import com.welvaren.domain.idm.Tenant;
import com.welvaren.repository.idm.TenantRepository;
import com.welvaren.security.SecurityUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import org.activiti.engine.impl.asyncexecutor.AsyncExecutor;
import org.activiti.engine.impl.asyncexecutor.multitenant.TenantAwareAsyncExecutor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.support.CronTrigger;

public class MsmtTenantValidityCheckRunnable implements Runnable {

  @Autowired
  protected MsmtProperties msmtProperties;

  @Autowired
  protected TenantRepository tenantRepository;

  @Autowired
  @Qualifier("activitiDataSource")
  protected DataSource dataSource;

  @Autowired
  protected AsyncExecutor asyncExecutor;
  
  @Qualifier("taskScheduler")
  @Autowired
  protected TaskScheduler taskScheduler;
  
  @Autowired
  protected MsmtDataSourceService msmtDataSourceService;
  
  protected Set<String> knownTenants = new HashSet<>();
  
  @PostConstruct
  public void enableTenantValidityCheck() {
    // Scheduling happens only when multi-schema multi-tenancy is enabled; otherwise this method
    // schedules nothing.
    if (msmtProperties.isMultiSchemaMultiTenantEnabled()) {
      String tenantValidityCronExpression = msmtProperties.getTenantValidityCronExpression();
      taskScheduler.schedule(this, new CronTrigger(tenantValidityCronExpression));
    }
  }

  @Override
  public void run() {
    // The tenant list is loaded with no tenant bound to this scheduler thread.
    SecurityUtils.clearCurrentTenantId();
    List<Tenant> tenants = tenantRepository.findAll();

    validateTenantAwareDataSource(tenants);
    validateAsyncExecutor(tenants);
  }
  
  protected void validateTenantAwareDataSource(List<Tenant> tenants) {
    if (dataSource instanceof TenantAwareDataSource) {
      TenantAwareDataSource tenantAwareDataSource = (TenantAwareDataSource) dataSource;
      Set<Long> tenantIdsInDataSource = tenantAwareDataSource.getRegisteredTenantIds();
      Set<Long> tenantIdsToRemove = new HashSet<>();
      
      if (tenantIdsInDataSource != null) {
        for (Tenant tenant : tenants) {
          // Only tenants managed by this node get a data source created here.
          if (tenantIsHandledByThisnode(tenant) && !tenantIdsInDataSource.contains(tenant.getId())) {
            msmtDataSourceService.createAndRegisterTenantDataSource(tenant.getId());
          }
        }

        List<Long> tenantIds = getTenantIds(tenants);
        for (Long tenantIdInDataSource : tenantIdsInDataSource) {
          // Removal checks against every tenant, not only the managed ones, so a tenant that
          // exists but belongs to another node keeps any data source already registered.
          if (!tenantIds.contains(tenantIdInDataSource)) {
            tenantIdsToRemove.add(tenantIdInDataSource);
          }
        }

        // Ids are collected first and removed afterwards, so the loop over tenantIdsInDataSource
        // finishes before the data source's registrations change.
        for (Long tenantIdToRemove : tenantIdsToRemove) {
          tenantAwareDataSource.removeDataSource(tenantIdToRemove);
        }
      }
    }
  }
  
  protected void validateAsyncExecutor(List<Tenant> tenants) {
    if (asyncExecutor instanceof TenantAwareAsyncExecutor) {
      TenantAwareAsyncExecutor tenantAwareAsyncExecutor = (TenantAwareAsyncExecutor) asyncExecutor;
      Set<String> tenantIdsInAsyncExecutor = tenantAwareAsyncExecutor.getTenantIds();
      Set<String> tenantIdsToRemove = new HashSet<>();
      
      if (tenantIdsInAsyncExecutor != null) {
      
        for (Tenant tenant : tenants) {
          if (tenantIsHandledByThisnode(tenant) && !tenantIdsInAsyncExecutor.contains(tenant.getId().toString())) {
            tenantAwareAsyncExecutor.addTenantAsyncExecutor(tenant.getId().toString(), true);
          }
        }

        List<Long> tenantIds = getTenantIds(tenants);
        for (String tenantIdInAsyncExecutor : tenantIdsInAsyncExecutor) {
          // Executor ids are strings, and each is parsed back to a Long for the comparison: "7"
          // matches tenant id 7L, while a non-numeric id throws NumberFormatException.
          if (!tenantIds.contains(Long.valueOf(tenantIdInAsyncExecutor))) {
            tenantIdsToRemove.add(tenantIdInAsyncExecutor);
          }
        }
  
        for (String tenantIdToRemove : tenantIdsToRemove) {
          tenantAwareAsyncExecutor.removeTenantAsyncExecutor(tenantIdToRemove);
        }
      }
    }
  }
  
  protected boolean tenantIsHandledByThisnode(Tenant tenant) {
    // Managed tenants are matched by tenant name, not id; a null or empty list means this node
    // handles every tenant.
    if (msmtProperties.getManagedTenants() != null && msmtProperties.getManagedTenants().size() > 0) {
      return msmtProperties.getManagedTenants().contains(tenant.getName());
    }
    return true; // no specific configuration has been provided --> assume all tenants are handled by this node
  }

  protected List<Long> getTenantIds(List<Tenant> tenants) {
    // Pre-sized to the tenant count; the order follows the input list.
    List<Long> tenantIds = new ArrayList<>(tenants.size());
    for (Tenant tenant : tenants) {
      tenantIds.add(tenant.getId());
    }
    return tenantIds;
  }
}
