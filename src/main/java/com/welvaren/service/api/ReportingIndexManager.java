package com.welvaren.service.api;

import com.welvaren.domain.idm.User;

/**
 * The search indices of the reports: one per tenant and index suffix, and filtered aliases of the
 * default indices for users without a tenant.
 */
public interface ReportingIndexManager {

    String getIndexForUser(User user, String indexSuffix);

    String getIndexForActivitiTenantId(String tenantId, String indexSuffix);

    void createDefaultActivitiIndices();

    String createActivitiIndexForTenantIfNeeded(Long tenantId, String indexSuffix);

    String createActivitiIndexAliasForUserWithoutTenantIfNeeded(User user, String indexSuffix);

    void deleteIndexForTenant(Long tenantId);

    /**
     * The mapping of the index with this suffix, as JSON; null when there is none.
     */
    String readJsonDefinition(String type) throws Exception;

}
