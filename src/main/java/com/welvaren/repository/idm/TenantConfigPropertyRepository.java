package com.welvaren.repository.idm;

import com.welvaren.domain.idm.TenantConfigProperty;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

/**
 * Tenant configuration properties. The finders leave out deleted properties (those with a deleted
 * time) and list the rest oldest first, so the last one of a key is the most recent.
 */
public interface TenantConfigPropertyRepository extends JpaRepository<TenantConfigProperty, Long> {

    @Query("select p from TenantConfigProperty p where p.tenantId = :tenantId and p.deleted is null order by p.id")
    List<TenantConfigProperty> findByTenantId(@Param("tenantId") Long tenantId);

    @Query("select p from TenantConfigProperty p where p.tenantId = :tenantId and p.propertyKey = :propertyKey and p.deleted is null order by p.id")
    List<TenantConfigProperty> findByTenantIdAndKey(@Param("tenantId") Long tenantId, @Param("propertyKey") String propertyKey);

    /**
     * Removes the rows of all the tenant's properties, deleted ones included.
     */
    @Transactional
    void deleteByTenantId(Long tenantId);

}
