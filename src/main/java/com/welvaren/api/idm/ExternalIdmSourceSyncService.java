/*
 * Declares full and differential synchronization of external IDM sources per tenant id, each in
 * synchronous and asynchronous forms, plus a conditional asynchronous full run.
 */
package com.welvaren.api.idm;

public interface ExternalIdmSourceSyncService {
    
    void executeFullSynchronization(Long tenantId);
    
    void asyncExecuteFullSynchronization(Long tenantId);
    
    void asyncExecuteFullSynchronizationIfNeeded(Long tenantId);

    void executeDifferentialSynchronization(Long tenantId);
    
    void asyncExecuteDifferentialSynchronization(Long tenantId);

}
