/*
 * Holds the root process scope and the shared data provider, and creates ProcessScopeStateImpl
 * instances that start from a list of scope identifiers. Every state it creates receives this
 * runtime, so all of them share the same data provider and its caches.
 */
package com.welvaren.service.editor.scope.resolve;

import com.welvaren.model.editor.scope.ProcessScopeIdentifierRepresentation;

import java.util.LinkedList;
import java.util.List;

public class ProcessScopeRuntime {

    protected ProcessScope rootProcessScope;
    protected ProcessScopeDataProvider processScopeDataProvider;

    public ProcessScopeRuntime(ProcessScope rootProcessScope, ProcessScopeDataProvider processScopeDataProvider) {
        this.rootProcessScope = rootProcessScope;
        this.processScopeDataProvider = processScopeDataProvider;
    }

    /**
     * Creates a new starting state for the given list of processScopeIdentifiers.
     */
    public ProcessScopeState createProcessState(List<ProcessScopeIdentifierRepresentation> processScopeIdentifiers) {
        return new ProcessScopeStateImpl(this, processScopeIdentifiers);
    }

    /**
     * Creates a starting state for the root process scope.
     */
    public ProcessScopeState createRootProcessState() {
        List<ProcessScopeIdentifierRepresentation> processScopeIdentifiers = new LinkedList<>();
        // The root scope is addressed by its model id alone, with null as the second identifier
        // value, as the only entry of the list.
        ProcessScopeIdentifierRepresentation rootIdentifier = new ProcessScopeIdentifierRepresentation(rootProcessScope.getModelId(), null);
        processScopeIdentifiers.add(rootIdentifier);
        return new ProcessScopeStateImpl(this, processScopeIdentifiers);
    }
    
    /**
     * Package-private accessors, reachable only from classes in this package.
     */
    ProcessScope getRootProcessScope() {
        return rootProcessScope;
    }
    
    ProcessScopeDataProvider getProcessScopeDataProvider() {
        return processScopeDataProvider;
    }

}
