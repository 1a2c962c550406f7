/*
 * Used as a Spring transaction synchronization for one external IDM group. When that group's
 * transaction has rolled back, it appends a line with the group's source id to a sync log. A
 * commit or an unknown outcome writes nothing.
 */
package com.welvaren.api.idm;

import com.welvaren.domain.sync.ExternalIdmGroup;

import java.io.BufferedWriter;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;

public class ExternalIdmGroupTransactionSynchronization extends TransactionSynchronizationAdapter {
    
    private static final Logger logger = LoggerFactory.getLogger(ExternalIdmGroupTransactionSynchronization.class);
    
    protected ExternalIdmGroup handledGroup;
    protected BufferedWriter syncLogWriter;
    
    public ExternalIdmGroupTransactionSynchronization(ExternalIdmGroup handledGroup, BufferedWriter syncLogWriter) {
        this.handledGroup = handledGroup;
        this.syncLogWriter = syncLogWriter;
    }

    

    @Override
    public void afterCompletion(int status) {
        // A null writer turns logging off, so this synchronization can be registered even when no
        // sync log is open.
        if(status == STATUS_ROLLED_BACK && syncLogWriter != null) {
            try {
                syncLogWriter.write("tx-rollback-group:" + handledGroup.getOriginalSrcId() + System.getProperty("line.separator"));
            } catch (IOException e) {
                // A write failure is only logged as a warning, because afterCompletion runs after
                // the transaction has finished and cannot change its outcome.
                logger.warn("Failed to write to IDM sync log", e);
            }
        }
    }
}
