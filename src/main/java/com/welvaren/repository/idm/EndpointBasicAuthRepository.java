package com.welvaren.repository.idm;

import com.welvaren.domain.idm.EndpointBasicAuth;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

/**
 * Basic-auth entries of the tenants. The finder leaves out deleted entries (those with a deleted
 * time).
 */
public interface EndpointBasicAuthRepository extends JpaRepository<EndpointBasicAuth, Long> {

    @Query("select b from EndpointBasicAuth b where b.tenantId = :tenantId and b.deleted is null order by b.id")
    List<EndpointBasicAuth> findByTenantId(@Param("tenantId") Long tenantId);

    /**
     * Removes the rows of all the tenant's entries, deleted ones included.
     */
    @Transactional
    void deleteByTenantId(Long tenantId);

}
