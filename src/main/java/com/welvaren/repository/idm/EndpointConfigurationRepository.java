package com.welvaren.repository.idm;

import com.welvaren.domain.idm.EndpointConfiguration;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

/**
 * Endpoint configurations of the tenants. The finders leave out deleted configurations (those with
 * a deleted time).
 */
public interface EndpointConfigurationRepository extends JpaRepository<EndpointConfiguration, Long> {

    @Query("select c from EndpointConfiguration c where c.tenantId = :tenantId and c.deleted is null order by c.id")
    List<EndpointConfiguration> findByTenantId(@Param("tenantId") Long tenantId);

    @Query("select c from EndpointConfiguration c where c.name = :name and c.deleted is null")
    EndpointConfiguration findByName(@Param("name") String name);

    /**
     * Removes the rows of all the tenant's configurations, deleted ones included.
     */
    @Transactional
    void deleteByTenantId(Long tenantId);

}
