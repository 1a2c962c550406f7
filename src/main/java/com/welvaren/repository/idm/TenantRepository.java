/*
 * Reads tenants as id-name pairs, by name, by their msmtTenantId, or as a plain id list, the
 * id-based lists in ascending order.
 */
package com.welvaren.repository.idm;

import com.welvaren.domain.idm.Tenant;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface TenantRepository extends JpaRepository<Tenant, Long> {

    /**
     * Rows of [id, name], by id.
     */
    @Query("select t.id, t.name from Tenant t order by t.id")
    List<Object[]> getTenants();

    /**
     * A list, since nothing here keeps names unique.
     */
    List<Tenant> findByName(String name);

    /**
     * Single result: no match gives null, and several matches make the call fail.
     */
    Tenant findOneByMsmtTenantId(Long msmtTenantId);

    @Query("select t.id from Tenant t order by t.id")
    List<Long> findTenantIds();

}
