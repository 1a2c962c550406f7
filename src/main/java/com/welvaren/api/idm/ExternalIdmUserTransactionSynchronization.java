/*
 * Used as a Spring transaction synchronization for a batch of external IDM users. When the
 * transaction rolls back, it appends one line per user id to a sync log. Otherwise, or when the
 * writer is null, it writes nothing.
 */
package com.welvaren.api.idm;

import com.welvaren.domain.sync.ExternalIdmUser;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;

public class ExternalIdmUserTransactionSynchronization extends TransactionSynchronizationAdapter {
    
    private static final Logger logger = LoggerFactory.getLogger(ExternalIdmUserTransactionSynchronization.class);
    
    protected List<ExternalIdmUser> users;
    protected BufferedWriter syncLogWriter;
    
    public ExternalIdmUserTransactionSynchronization(List<ExternalIdmUser> users, BufferedWriter syncLogWriter) {
        this.users = users;
        this.syncLogWriter = syncLogWriter;
    }

    

    @Override
    public void afterCompletion(int status) {
        if(status == STATUS_ROLLED_BACK && syncLogWriter != null) {
            try {
                // The try wraps the whole loop, so the first IOException skips the remaining
                // users; the failure is logged as a warning and is not rethrown.
                for(ExternalIdmUser u : users) {
                    syncLogWriter.write("tx-rollback-user:" + u.getId() + System.getProperty("line.separator"));
                }
            } catch (IOException e) {
                logger.warn("Failed to write to IDM sync log", e);
            }
        }
    }
}
