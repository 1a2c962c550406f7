/*
 * Lists a tenant's non-deleted data sources by name and finds them by name within a tenant. It can
 * also remove every row of a tenant.
 */
package com.welvaren.repository.idm;

import com.welvaren.domain.idm.DataSource;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface DataSourceRepository extends JpaRepository<DataSource, Long> {

    List<DataSource> findByTenantIdAndDeletedIsNullOrderByNameAsc(Long tenantId);

    List<DataSource> findByNameAndTenantIdAndDeletedIsNull(String name, Long tenantId);

    /**
     * This derived delete has no deleted condition, so soft-deleted rows are removed as well.
     */
    @Transactional
    void deleteByTenantId(Long tenantId);

}
