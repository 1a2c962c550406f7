/*
 * Lists a tenant's events, most recent event time first, through a query derived from the method
 * name.
 */
package com.welvaren.repository.idm;

import com.welvaren.domain.idm.TenantEvent;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TenantEventRepository extends JpaRepository<TenantEvent, Long> {

    List<TenantEvent> findByTenantIdOrderByEventTimeDesc(Long tenantId);

}
