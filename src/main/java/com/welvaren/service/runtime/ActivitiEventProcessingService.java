/*
 * Pulls engine events from a shared event table and locks them in blocks for this node. Each event
 * goes to the processor registered for its type, which indexes it through the analytics client,
 * and the event is marked processed when that succeeds. executeEventProcessing repeats
 * lock-then-process rounds until no lockable event is left. expiredEventProcessing reclaims events
 * whose lock is older than maxLockTime, and executeActionOnProcessedEvents either moves processed
 * rows to a separate table or deletes them. Every repository call runs inside
 * transactionTemplate.execute, settings and the lock UUID are fixed in afterConstruct, and
 * setEventProcessors must supply the processor map before any event is dispatched.
 */
package com.welvaren.service.runtime;

import com.welvaren.conf.MsmtProperties;
import com.welvaren.domain.runtime.ActivitiEvent;
import com.welvaren.domain.runtime.ProcessedActivitiEvent;
import com.welvaren.repository.reporting.ActivitiEventRepository;
import com.welvaren.repository.runtime.ProcessedActivitiEventRepository;
import com.welvaren.service.api.ReportingIndexManager;
import com.welvaren.service.reporting.eventprocessor.ActivitiEventProcessor;
import com.welvaren.service.reporting.searchClient.AnalyticsClient;
import com.welvaren.service.reporting.searchClient.SearchClientResponseHandler;
import com.welvaren.service.runtime.events.RuntimeEventListener;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.PostConstruct;

import org.activiti.engine.ProcessEngine;
import org.apache.commons.collections.CollectionUtils;
import org.elasticsearch.common.util.concurrent.EsRejectedExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.env.Environment;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

@Service
public class ActivitiEventProcessingService {

    public static final int RETRY_ON_CONFLICT = 10;

    private static final Logger logger = LoggerFactory.getLogger(ActivitiEventProcessingService.class);

    @Autowired
    protected Environment environment;

    @Autowired
    protected MsmtProperties msmtProperties;

    @Autowired
    protected ProcessEngine processEngine;

    @Autowired
    protected ReportingIndexManager reportingIndexManager;

    @Autowired
    protected ActivitiEventRepository activitiEventRepository;

    @Autowired
    protected ProcessedActivitiEventRepository processedActivitiEventRepository;

    @Autowired
    protected ObjectMapper objectMapper;

    @Autowired(required = false)
    protected AnalyticsClient analyticsClient; // will be null if we're not using elastic search

    @Autowired
    @Qualifier("activitiTransactionTemplate")
    protected TransactionTemplate transactionTemplate;

    /**
     * Maps an event type string to its processor; it stays null until setEventProcessors is
     * called, and processEvents looks processors up here by event type.
     */
    protected Map<String, ActivitiEventProcessor> eventProcessors;

    @Autowired(required = false)
    protected List<RuntimeEventListener> runtimeEventListeners;

    // Settings
    protected boolean isEventProcessingEnabled;
    /**
     * Width of the log-number range locked in one round, and the page size for moving processed
     * events.
     */
    protected int blockSize;
    /**
     * Milliseconds a lock may stand before claimExpiredEvents takes it over; compared against
     * Date.getTime(), so the default 600000 is ten minutes.
     */
    protected long maxLockTime;
    /**
     * Regenerated on every start, so findLockedEvents, which filters on this value, never returns
     * rows locked under an earlier run's UUID.
     */
    protected String uniqueUuid;
    /**
     * A separate lock owner for reclaimed events, so findExpiredEvents does not pick up the block
     * this node holds under uniqueUuid.
     */
    protected String uniqueUuidExpired;
    /**
     * Only the values move and delete do anything in executeActionOnProcessedEvents; any other
     * value leaves processed rows in place.
     */
    protected String processedEventsAction;

    @PostConstruct
    protected void afterConstruct() {
        // When a property is unset, its default applies: processing on, 100 events per block,
        // ten-minute locks, and processed events moved.
        isEventProcessingEnabled = environment.getProperty("event.processing.enabled", Boolean.class, Boolean.valueOf(true));
        blockSize = environment.getProperty("event.processing.blocksize", Integer.class, Integer.valueOf(100));
        maxLockTime = environment.getProperty("event.processing.max.locktime", Long.class, Long.valueOf(600000L));
        processedEventsAction = environment.getProperty("event.processing.processed.events.action", "move");

        uniqueUuid = UUID.randomUUID().toString();
        uniqueUuidExpired = uniqueUuid + "_expired";

        if (logger.isInfoEnabled()) {
            logger.info("Event processing settings:");
            logger.info("event.processing.enabled : " + isEventProcessingEnabled);
            logger.info("event.processing.blocksize : " + blockSize);
            logger.info("event.processing.max.locktime : " + maxLockTime);
            logger.info("event.processing.processed.events.action : " + processedEventsAction);
            logger.info("Unique processor UUID: " + uniqueUuid);
            logger.info("Unique processor UUID for expired events: " + uniqueUuidExpired);
        }

        // Provide created runtime event listener instance to the ProcessEngine
        if (this.runtimeEventListeners != null && this.runtimeEventListeners.size() > 0) {
            logger.info("Discovered " + this.runtimeEventListeners.size() + " runtime event listeners.");
            for (RuntimeEventListener listener : this.runtimeEventListeners) {
                // A listener is added to the engine's runtime service only when it reports itself
                // enabled; disabled ones are skipped for the life of this bean.
                if (listener.isEnabled()) {
                    processEngine.getRuntimeService().addEventListener(listener);
                }
            }
        }

        // When processing is disabled, no default indices are created at startup.
        if (isEventProcessingEnabled) {
            reportingIndexManager.createDefaultActivitiIndices();
        }
    }

    public void executeEventProcessing() {
        findAndProcessEvents();
    }

    /**
     * -1 marks that no lockable event is left. The lowest lockable log number is looked up afresh
     * before each round rather than carried over from the previous one.
     */
    protected void findAndProcessEvents() {
        long newStartLogNr = findFirstLockableEventLogNr();
        while (newStartLogNr != -1) {
            internalExecuteProcessing(newStartLogNr);
            newStartLogNr = findFirstLockableEventLogNr();
        }
    }

    public void expiredEventProcessing() {
        // Exceptions are logged and swallowed, so a failing run does not propagate to the
        // scheduled caller.
        try {
            processExpiredEvents();
        } catch (Exception e) {
            logger.warn("Exception during processing of expired events!", e);
        }
    }

    public void executeActionOnProcessedEvents() {
        try {
            if ("move".equals(processedEventsAction)) {
                List<Long> movedLogNrs = moveProcessedEvents();
                long totalNrOfMovedEvents = movedLogNrs.size();

                // A full block means more processed rows may remain, so another round runs. With
                // blockSize 100 and 250 rows, the rounds handle 100, 100 and 50 and then stop;
                // with exactly 200 rows, a third round returns 0.
                while (movedLogNrs.size() == this.blockSize) {
                    movedLogNrs = moveProcessedEvents();
                    totalNrOfMovedEvents += movedLogNrs.size();
                }

                if (logger.isDebugEnabled()) {
                    if (totalNrOfMovedEvents > 0) {
                        logger.info("Moved " + totalNrOfMovedEvents + " processed events");
                    } else {
                        logger.info("No new processed events found. Nothing moved.");
                    }

                }
            } else if ("delete".equals(processedEventsAction)) {
                // A single repository call removes all processed rows at once, without the
                // block-wise paging used by move.
                int nrOfDeletedEvents = deleteProcessedEvents();
                if (logger.isDebugEnabled()) {
                    logger.debug("Deleted " + nrOfDeletedEvents + " processed events");
                }
            }

        } catch (Exception e) {
            logger.warn("Exception during executing action on processed events", e);
        }
    }

    protected void internalExecuteProcessing(long currentStartLogNr) {
        if (logger.isDebugEnabled()) {
            logger.info("Found an unlocked event that is not processed. Trying to lock a block of " + blockSize + " events, starting from " + currentStartLogNr);
        }

        // There where unlocked events, contending to lock all of them
        int nrOfLockedEvents = lockBlockOfEvents(currentStartLogNr);

        // Zero means nothing in the range could be locked, and then no fetch or processing happens
        // for this round.
        if (nrOfLockedEvents > 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("Locked " + nrOfLockedEvents + " events to process");
            }

            // There were some events to lock, fetch all the events that were locked
            List<Long> processedLogNrs = processLockedEvents(currentStartLogNr);

            // Update the start for the next run
            long highestLogNr = -1;
            for (Long logNr : processedLogNrs) {
                if (logNr > highestLogNr) {
                    highestLogNr = logNr;
                }
            }
            currentStartLogNr = highestLogNr + 1;
        }
    }

    protected long findFirstLockableEventLogNr() {
        return transactionTemplate.execute(new TransactionCallback<Long>() {
            @Override
            public Long doInTransaction(TransactionStatus status) {
                // A one-row page in log-number order, so at most the lowest lockable event is
                // read.
                List<ActivitiEvent> lockableEvents = activitiEventRepository.findLockableEventsOrderByLogNr(PageRequest.of(0, 1));
                if (lockableEvents != null && lockableEvents.size() > 0) {
                    return lockableEvents.get(0).getLogNr();
                }
                return -1L;
            }
        });
    }

    protected int lockBlockOfEvents(long currentStartLogNr) {
        return transactionTemplate.execute(new TransactionCallback<Integer>() {
            @Override
            public Integer doInTransaction(TransactionStatus status) {
                // The lock date is now, and the range runs from currentStartLogNr to
                // currentStartLogNr + blockSize; with start 250 and blockSize 100 the bounds
                // passed are 250 and 350.
                return activitiEventRepository.lockBlockOfEvents(uniqueUuid, new Date(), currentStartLogNr, currentStartLogNr + blockSize);
            }
        });
    }

    /**
     * Example with the default ten minutes: a run at 12:00 uses 11:50 as the cutoff, so a lock
     * taken at 11:45 is reclaimed and one taken at 11:55 is not.
     */
    protected int claimExpiredEvents() {
        return transactionTemplate.execute(new TransactionCallback<Integer>() {
            @Override
            public Integer doInTransaction(TransactionStatus status) {
                return activitiEventRepository.lockExpiredEvents(uniqueUuidExpired,  // simply transfer claim to the "expired" processing node.
                        new Date(), // lock date set to current date to release the lock after X minutes
                        new Date(new Date().getTime() - maxLockTime)); // any lock older than "now - maxLockTime" is taken
            }
        });
    }

    protected List<ActivitiEvent> findExpiredEvents() {
        return transactionTemplate.execute(new TransactionCallback<List<ActivitiEvent>>() {
            @Override
            public List<ActivitiEvent> doInTransaction(TransactionStatus status) {
                // Returns the events now owned by uniqueUuidExpired, which are the ones
                // claimExpiredEvents transferred.
                return activitiEventRepository.findExpiredLockedEvents(uniqueUuidExpired);
            }
        });
    }

    protected int markEventAsProcessed(Long logNr) {
        if (logger.isDebugEnabled()) {
            logger.debug("Unlocking locked (and now processed) event " + logNr);
        }
        // Each mark is a separate template call, so one event's success is recorded independently
        // of the others in the same block.
        return transactionTemplate.execute(new TransactionCallback<Integer>() {
            @Override
            public Integer doInTransaction(TransactionStatus status) {
                return activitiEventRepository.markEventAsProcessed(logNr);
            }
        });
    }

    protected List<Long> processLockedEvents(long currentStartLogNr) {
        // Fetch all the events that are locked by this processor node
        List<ActivitiEvent> events = transactionTemplate.execute(new TransactionCallback<List<ActivitiEvent>>() {
            @Override
            public List<ActivitiEvent> doInTransaction(TransactionStatus status) {
                // Uses the same bounds as lockBlockOfEvents, filtered by this node's UUID, so only
                // rows this node locked in that range are returned.
                return activitiEventRepository.findLockedEvents(uniqueUuid, currentStartLogNr, currentStartLogNr + blockSize);
            }
        });

        return processEvents(events);
    }

    protected void processExpiredEvents() {
        logger.info("Starting processing of expired events");

        // The claim has to come first, because findExpiredEvents only sees rows owned by
        // uniqueUuidExpired.
        claimExpiredEvents(); // Set the claim to 'expired' processor node
        // Holds the previous round's log numbers, so the loop can detect when the same events keep
        // coming back.
        List<Long> previousLogNrs = null;
        List<ActivitiEvent> events = findExpiredEvents();
        while (events != null && events.size() > 0) {
            logger.info("Processing " + events.size() + " expired events");
            List<Long> logNrs = processEvents(events);
            // An empty result, for example when no analytics client is configured, ends the loop.
            if (logNrs == null || logNrs.size() == 0) {
                events = null;
            } else {

                // Processing some events may fail repeatedly; stop when the same
                // events come back again to avoid an endless loop.
                if (previousLogNrs != null && CollectionUtils.isEqualCollection(previousLogNrs, logNrs)) {
                    // If events 5 and 7 fail every time, the second round returns [5, 7] again,
                    // equal to the first, and the loop stops; the comparison ignores order.
                    break;
                }

                events = findExpiredEvents();
                previousLogNrs = logNrs;
            }
        }

        logger.info("Processing of expired events stopped");
    }

    /**
     * Copies up to blockSize processed events to the processed-events table in one transaction and
     * then deletes them from the event table. It returns the handled log numbers so the caller can
     * tell whether a full block was seen.
     */
    protected List<Long> moveProcessedEvents() {
        logger.info("Starting to move processed events");

        final List<Long> movedLogNrs = new ArrayList<Long>();
        transactionTemplate.execute(new TransactionCallback<Void>() {
            @Override
            public Void doInTransaction(TransactionStatus status) {
                List<ActivitiEvent> events = findBlockOfProcessedEvents();
                for (ActivitiEvent event : events) {
                    try {
                        ProcessedActivitiEvent processedActivitiEvent = new ProcessedActivitiEvent(event);
                        processedActivitiEventRepository.save(processedActivitiEvent);
                        // Flushing after each save makes a duplicate key show up here, inside that
                        // event's try, rather than at commit.
                        processedActivitiEventRepository.flush();
                    } catch (DuplicateKeyException e) {
                        // Already moved: only remove it from the event table
                        logger.warn("Event with log number " + event.getLogNr() + " was already moved to the processed events table. Removing it from the event table");
                    }
                    // Added even after a duplicate key, so a row that was already copied is still
                    // removed from the event table.
                    movedLogNrs.add(event.getLogNr());
                }
                return null;
            }
        });

        // Deleting those that were migrated
        if (movedLogNrs.size() > 0) {
            // Runs only after the copying transaction has returned. If copying throws, nothing is
            // deleted.
            deleteProcessedEvents(movedLogNrs);
        }

        logger.info("Moving processed events done: handled " + movedLogNrs.size() + " processed events");
        return movedLogNrs;
    }

    protected List<ActivitiEvent> findBlockOfProcessedEvents() {
        return transactionTemplate.execute(new TransactionCallback<List<ActivitiEvent>>() {
            @Override
            public List<ActivitiEvent> doInTransaction(TransactionStatus status) {
                return activitiEventRepository.findProcessedEvents(PageRequest.of(0, blockSize));
            }
        });
    }

    protected int deleteProcessedEvents() {
        if (logger.isDebugEnabled()) {
            logger.debug("Deleting processed events from the events table");
        }
        return transactionTemplate.execute(new TransactionCallback<Integer>() {
            @Override
            public Integer doInTransaction(TransactionStatus status) {
                int deletedEvents = activitiEventRepository.deleteAllProcessedEvents();
                logger.info("Deleted " + deletedEvents + " processed events");
                return deletedEvents;
            }
        });
    }

    /**
     * Adds up the counts returned by one delete call per log number, all within one template call.
     */
    protected int deleteProcessedEvents(final List<Long> logNrs) {
        return transactionTemplate.execute(new TransactionCallback<Integer>() {
            @Override
            public Integer doInTransaction(TransactionStatus status) {
                int count = 0;
                for (Long logNr : logNrs) {
                    count += activitiEventRepository.deleteProcessedEvent(logNr);
                }
                return count;
            }
        });
    }

    /**
     * Each event goes to the processor for its type, which reports back through the handler:
     * success marks the event processed, while failure only logs, so the event stays unprocessed
     * for a later run.
     */
    protected List<Long> processEvents(List<ActivitiEvent> events) {
        List<Long> handledLogNrs = new ArrayList<Long>();

        // Without an analytics client, nothing is dispatched or marked, and an empty list is
        // returned.
        if (analyticsClient == null) {
            logger.warn("No elastic search client configured, yet configured to process events. This is not possible, no events have processed.");
            return handledLogNrs;
        }

        for (ActivitiEvent event : events) {
            final long logNr = event.getLogNr();
            final String type = event.getType();
            ActivitiEventProcessor eventProcessor = eventProcessors.get(type);
            if (eventProcessor != null) {
                eventProcessor.processEvent(processEngine, objectMapper, event, new SearchClientResponseHandler() {
                    @Override
                    public void onSuccess() {
                        markEventAsProcessed(logNr);
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        if (throwable instanceof EsRejectedExecutionException) {
                            // this is ok.. we will try to index it again later
                            logger.debug("Could not index event with log nr " + logNr + " and type '" + type  + "', due to Elastic Search rejecting it "
                                    + "(most likely since its queues are full). The event will be picked up and processed later. " + "Actual exception message = " + throwable.getMessage());
                        } else {
                            logger.warn("Could not index event with log nr " + logNr + " and type '" + type);
                            logger.warn("processEvent(): Exception raised : {}", throwable.getClass());
                            if (logger.isDebugEnabled()) {
                                logger.debug("- Exception stacktrace :", throwable);
                            }
                        }
                    }
                });
            } else {
                // Events whose type has no registered processor are marked processed at once, so
                // they are not fetched again.
                markEventAsProcessed(logNr);
            }
            // Added for every dispatched event, including ones whose indexing later fails.
            handledLogNrs.add(logNr);
        }
        logger.info("Processed " + handledLogNrs.size() + " events");
        return handledLogNrs;
    }

    public Map<String, ActivitiEventProcessor> getEventProcessors() {
        return eventProcessors;
    }

    /**
     * Replaces the whole map; ActivitiEventProcessingStarter calls this with the map it builds
     * from the processor beans.
     */
    public void setEventProcessors(Map<String, ActivitiEventProcessor> eventProcessors) {
        this.eventProcessors = eventProcessors;
    }

}
