/*
 * Reads sync log entries by type, or a tenant's entries latest first, one page at a time.
 * Returning a Page makes Spring Data also run a count query for the total.
 */
package com.welvaren.repository.idm;

import com.welvaren.domain.idm.SyncLogEntry;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface SyncLogEntryRepository extends JpaRepository<SyncLogEntry, Long> {

    /**
     * Not limited to a tenant: every entry of that type comes back, unpaged.
     */
    List<SyncLogEntry> findByType(String type);

    /**
     * The tenant's entries, the last run first.
     */
    @Query("select e from SyncLogEntry e where e.tenantId = :tenantId order by e.executionTimeStamp desc, e.id desc")
    Page<SyncLogEntry> findLatestSyncLogEntry(@Param("tenantId") Long tenantId, Pageable pageable);

}
