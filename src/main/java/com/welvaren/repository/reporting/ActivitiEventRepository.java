/*
 * Supports processing the engine event log in blocks. A worker reads lockable events to choose a
 * log number window, then claims that window with a native update. It reads back the events it now
 * owns and marks each one processed. Events whose locks are older than an expiry date can be taken
 * over and reread. Processed events are cleaned up. Ownership rests only on the lock owner string
 * that each call passes.
 */
package com.welvaren.repository.reporting;

import com.welvaren.domain.runtime.ActivitiEvent;

import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

/**
 * The engine's event log, read and locked for processing. An event is lockable while nobody locked
 * it and it is not processed; log number windows include the start and exclude the end.
 */
public interface ActivitiEventRepository extends JpaRepository<ActivitiEvent, Long> {

    /**
     * Unordered paging would make windows unstable, so events come in log number order, and the
     * Pageable only caps how many are read.
     */
    @Query("select e from ActivitiEvent e where e.lockOwner is null and e.processed = false order by e.logNr")
    List<ActivitiEvent> findLockableEventsOrderByLogNr(Pageable pageable);

    /**
     * The is-null test lets the update claim only events nobody holds, so two workers racing for
     * one window split it. The return value counts what this call got: window [100, 150) with 10
     * events already held returns at most 40. Native updates bypass the persistence context.
     */
    @Modifying
    @Query(value = "update ACT_EVT_LOG set LOCK_OWNER_ = ?1, LOCK_TIME_ = ?2 where LOCK_OWNER_ is null and IS_PROCESSED_ = false"
            + " and LOG_NR_ >= ?3 and LOG_NR_ < ?4", nativeQuery = true)
    int lockBlockOfEvents(String lockOwner, Date lockTime, long startLogNr, long endLogNr);

    /**
     * Filters by owner inside the same window, so events claimed by another worker in the race are
     * left out.
     */
    @Query("select e from ActivitiEvent e where e.lockOwner = ?1 and e.processed = false and e.logNr >= ?2 and e.logNr < ?3 order by e.logNr")
    List<ActivitiEvent> findLockedEvents(String lockOwner, long startLogNr, long endLogNr);

    /**
     * Takes over every unprocessed event locked before the expiry date.
     */
    @Modifying
    @Query(value = "update ACT_EVT_LOG set LOCK_OWNER_ = ?1, LOCK_TIME_ = ?2 where LOCK_OWNER_ is not null and IS_PROCESSED_ = false"
            + " and LOCK_TIME_ < ?3", nativeQuery = true)
    int lockExpiredEvents(String lockOwner, Date lockTime, Date expiryDate);

    /**
     * Returns every unprocessed event this owner holds, not only those just taken over.
     */
    @Query("select e from ActivitiEvent e where e.lockOwner = ?1 and e.processed = false order by e.logNr")
    List<ActivitiEvent> findExpiredLockedEvents(String lockOwner);

    /**
     * Returns 1 when the log number exists, otherwise 0. Lock columns stay as they are.
     */
    @Modifying
    @Query(value = "update ACT_EVT_LOG set IS_PROCESSED_ = true where LOG_NR_ = ?1", nativeQuery = true)
    int markEventAsProcessed(Long logNr);

    /**
     * Processed events in log number order, paged.
     */
    @Query("select e from ActivitiEvent e where e.processed = true order by e.logNr")
    List<ActivitiEvent> findProcessedEvents(Pageable pageable);

    /**
     * Returns the number of rows removed; unprocessed events stay.
     */
    @Modifying
    @Query(value = "delete from ACT_EVT_LOG where IS_PROCESSED_ = true", nativeQuery = true)
    int deleteAllProcessedEvents();

    /**
     * Deletes only when processed, so an unprocessed or missing log number returns 0.
     */
    @Modifying
    @Query(value = "delete from ACT_EVT_LOG where LOG_NR_ = ?1 and IS_PROCESSED_ = true", nativeQuery = true)
    int deleteProcessedEvent(Long logNr);

}
