package com.welvaren.service.editor.scope.resolve;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps track of the entities visited during the scope resolving process and stores contextual information to appropriately resolve the process scope. 
 */
public class ResolverContext {

    // Contains visited process definition models
    protected Set<Long> visitedProcessModelIds;
    // The call activities referencing this process model must be ignored during process resolving
    protected Long excludedSubProcessModelId;
    
    public ResolverContext(Long excludedSubProcessModelId) {
        this.excludedSubProcessModelId = excludedSubProcessModelId;
    }
    
    /**
     * The set is created on first use, and adding the same id twice has no effect.
     */
    public void addVisitedProcess(Long processModelId) {
        if (visitedProcessModelIds == null) {
            visitedProcessModelIds = new HashSet<Long>();
        }
        visitedProcessModelIds.add(processModelId);
    }
    
    /**
     * Returns false before any process has been added.
     */
    public boolean isProcessVisited(Long processModelId) {
        return visitedProcessModelIds != null && visitedProcessModelIds.contains(processModelId);
    }
    
    /**
     * equals compares the boxed ids by value. A null excluded id excludes nothing.
     */
    public boolean excludeProcess(Long processModelId) {
        return excludedSubProcessModelId != null && excludedSubProcessModelId.equals(processModelId);
    }
}
