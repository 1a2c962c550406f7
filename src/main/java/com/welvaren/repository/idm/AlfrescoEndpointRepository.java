package com.welvaren.repository.idm;

import com.welvaren.domain.integration.AlfrescoEndpoint;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

/**
 * Content-repository endpoints of the tenants. Unless a method says otherwise, deleted endpoints (those with
 * a deleted time) are left out.
 */
public interface AlfrescoEndpointRepository extends JpaRepository<AlfrescoEndpoint, Long> {

    @Query("select e from AlfrescoEndpoint e where e.tenantId = :tenantId and e.deleted is null order by e.id")
    List<AlfrescoEndpoint> findByTenantId(@Param("tenantId") Long tenantId);

    /**
     * The endpoint with this id if it belongs to the tenant and is not deleted, else null.
     */
    @Query("select e from AlfrescoEndpoint e where e.id = :id and e.tenantId = :tenantId and e.deleted is null")
    AlfrescoEndpoint findActiveRepository(@Param("id") Long id, @Param("tenantId") Long tenantId);

    /**
     * The tenant's endpoints that have an (encrypted) secret.
     */
    @Query("select e from AlfrescoEndpoint e where e.tenantId = :tenantId and e.deleted is null and e.secret is not null order by e.id")
    List<AlfrescoEndpoint> findWithSecretByTenantId(@Param("tenantId") Long tenantId);

    @Query("select e from AlfrescoEndpoint e where e.tenantId = :tenantId order by e.id")
    List<AlfrescoEndpoint> findByTenantIdIncludeDeleted(@Param("tenantId") Long tenantId);

    /**
     * Removes the rows of all the tenant's endpoints, deleted ones included.
     */
    @Transactional
    void deleteByTenantId(Long tenantId);

}
