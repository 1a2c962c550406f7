package com.welvaren.service.editor;

import com.welvaren.domain.editor.Model;
import com.welvaren.model.editor.scope.ProcessScopeIdentifierRepresentation;
import com.welvaren.model.editor.scope.ProcessScopeRepresentation;
import com.welvaren.service.editor.scope.resolve.ProcessScope;
import com.welvaren.service.editor.scope.resolve.ProcessScopeDataProvider;
import com.welvaren.service.editor.scope.resolve.ProcessScopeResolver;
import com.welvaren.service.editor.scope.resolve.ProcessScopeRuntime;
import com.welvaren.service.editor.scope.resolve.ProcessScopeState;
import com.welvaren.service.editor.scope.resolve.ResolverContext;
import com.welvaren.service.exception.InternalServerErrorException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Provides various services around process scopes of a process model.
 */
@Service
public class ProcessScopeService {
    private final Logger log = LoggerFactory.getLogger(ProcessScopeService.class);

    @Autowired
    protected AlfrescoModelService alfrescoModelService;

    @Autowired
    protected AlfrescoFormService alfrescoFormService;

    @Autowired
    protected AlfrescoDecisionTableService alfrescoDecisionTableService;

    @Autowired
    protected AlfrescoDataModelService alfrescoDataModelService;

    @Autowired
    protected StencilSetService stencilSetService;

    @Autowired
    protected ObjectMapper objectMapper;

    /**
     * A new provider is built per call, so an override only affects the request that supplies it,
     * and only for the given model id.
     */
    protected ProcessScopeDataProvider createResolverDataProvider(Long overriddenProcessModelId, String overridenProcessModel) {
        return new ProcessScopeDataProvider(objectMapper, alfrescoModelService, alfrescoFormService,
                alfrescoDecisionTableService, alfrescoDataModelService,
                stencilSetService, overriddenProcessModelId, overridenProcessModel);
    }

    /**
     * Entries that fail to parse are logged and left out rather than thrown. The result is never
     * null, only possibly missing keys.
     */
    protected Map<Long, JsonNode> parseJsonModels(Map<Long, String> overriddenJSONModelStrings) {
        Map<Long, JsonNode> jsonModels = new HashMap<Long, JsonNode>();
        if (overriddenJSONModelStrings != null) {
            Iterator<Long> modelIds = overriddenJSONModelStrings.keySet().iterator();
            while (modelIds.hasNext()) {
                Long modelId = modelIds.next();
                try {
                    jsonModels.put(modelId, objectMapper.readTree(overriddenJSONModelStrings.get(modelId)));
                } catch (IOException e) {
                    log.error("Could not parse submitted process model for process model id: " + modelId + ".", e);
                }
            }
        }
        return jsonModels;
    }

    /**
     * Creates a {@link ProcessScopeState} from a process model
     */
    public ProcessScopeState getProcessScopeState(Long rootProcessModelId) {
        // A null activity id makes this the scope of the whole root process.
        List<ProcessScopeIdentifierRepresentation> processScopeIdentifiers = new LinkedList<ProcessScopeIdentifierRepresentation>();
        ProcessScopeIdentifierRepresentation rootScopeIdentifier = new ProcessScopeIdentifierRepresentation(rootProcessModelId, null);
        processScopeIdentifiers.add(rootScopeIdentifier);

        return getProcessScopeState(processScopeIdentifiers);
    }

    /**
     * Creates a {@link ProcessScopeState} from a list of process scope identifiers
     */
    public ProcessScopeState getProcessScopeState(List<ProcessScopeIdentifierRepresentation> processScopeIdentifiers) {
        return getProcessScopeState(processScopeIdentifiers, null);

    }

    /**
     * Creates a {@link ProcessScopeState} from a list of process scope identifiers
     * and an optional process model overriding the innermost one
     */
    public ProcessScopeState getProcessScopeState(List<ProcessScopeIdentifierRepresentation> processScopeIdentifiers,
                                                  String overriddenProcessModel) {
        if (CollectionUtils.isNotEmpty(processScopeIdentifiers)) {
            // The first identifier is the root. The last one is the innermost scope, and that is
            // the model the override string replaces.
            Long rootProcessModelId = processScopeIdentifiers.get(0).getProcessModelId();
            // Provide overridden process model id to resolver data provider only if it should
            Long overriddenProcessModelId = null;
            // The override id is set only when a model string is given, so the provider never
            // substitutes a null model for a stored one.
            if (overriddenProcessModel != null) {
                overriddenProcessModelId = processScopeIdentifiers.get(processScopeIdentifiers.size() - 1).getProcessModelId();
            }

            ProcessScopeRuntime processScopeRuntime = getProcessScopeRuntime(rootProcessModelId,
                    overriddenProcessModelId, overriddenProcessModel);

            return processScopeRuntime.createProcessState(processScopeIdentifiers);
        }
        // A null or empty identifier list is rejected with this exception.
        throw new InternalServerErrorException("At least one process scope identifier is required to create a process scope state");
    }

    /**
     * Creates a {@link ProcessScopeState} from a BPMN string
     */
    public ProcessScopeState getBPMNProcessScopeState(String processModel) {
        // Type 0 selects the BPMN id below.
        return getProcessScopeState(processModel, 0);
    }

    /**
     * Creates a {@link ProcessScopeState} from a string; model type 0 is BPMN, 1 is kickstart
     */
    protected ProcessScopeState getProcessScopeState(String processModel, int modelType) {
        Long rootProcessModelId;
        if (modelType == 0) {
            // String models use a fixed id constant from the provider. The same id serves as root
            // and as override id, so the provider returns the given string instead of a stored
            // model.
            rootProcessModelId = ProcessScopeDataProvider.BPMN_STRING_MODEL_ID;
        } else if (modelType == 1) {
            rootProcessModelId = ProcessScopeDataProvider.KICKSTART_STRING_MODEL_ID;
        } else {
            throw new InternalServerErrorException("Cannot create model from string of type " + modelType);
        }

        // Provide overridden process model id to resolver data provider
        Long overriddenProcessModelId = rootProcessModelId;

        List<ProcessScopeIdentifierRepresentation> processScopeIdentifiers = new LinkedList<ProcessScopeIdentifierRepresentation>();
        processScopeIdentifiers.add(new ProcessScopeIdentifierRepresentation(overriddenProcessModelId, null));

        ProcessScopeRuntime processScopeRuntime = getProcessScopeRuntime(rootProcessModelId,
                overriddenProcessModelId, processModel);
        return processScopeRuntime.createProcessState(processScopeIdentifiers);
    }

    /**
     * Creates a {@link ProcessScopeRuntime} for a process model
     */
    public ProcessScopeRuntime getProcessScopeRuntime(Long rootProcessModelId) {
        return getProcessScopeRuntime(rootProcessModelId, null, null);
    }

    /**
     * Creates a {@link ProcessScopeRuntime} from a process model and an optional
     * overriding process model for the given model id
     */
    public ProcessScopeRuntime getProcessScopeRuntime(Long rootProcessModelId, Long overridenProcessModelId, String overriddenProcessModel) {
        // Resolve the root process scope
        ProcessScopeIdentifierRepresentation rootScopeIdentifier = new ProcessScopeIdentifierRepresentation(rootProcessModelId, null);
        ProcessScopeDataProvider processScopeDataProvider = this.createResolverDataProvider(overridenProcessModelId, overriddenProcessModel);

        // No sub process model id is excluded when resolving the root scope.
        ProcessScope rootProcessScope = getProcessScope(rootScopeIdentifier, null, processScopeDataProvider);

        return new ProcessScopeRuntime(rootProcessScope, processScopeDataProvider);
    }

    /**
     * Create a list of {@link ProcessScopeRepresentation} from a list of process scope identifiers
     */
    public List<ProcessScopeRepresentation> getProcessScopes(List<ProcessScopeIdentifierRepresentation> processScopeIdentifiers) {
        // With all nulls, every scope resolves from stored models and nothing is excluded.
        return this.getProcessScopes(processScopeIdentifiers, null, null, null);
    }

    /**
     * Create a list of {@link ProcessScopeRepresentation} from a list of process scope identifiers and
     * an optional process model overriding the innermost one
     */
    public List<ProcessScopeRepresentation> getProcessScopes(List<ProcessScopeIdentifierRepresentation> processScopeIdentifiers, String overriddenProcessModel) {
        Long currentProcessModelId = null;
        Long overriddenProcessModelId = null;
        // The list must not be null. An empty list leaves both ids null and yields an empty
        // result.
        if (processScopeIdentifiers.size() > 0) {
            // The root model id becomes the excluded sub process model id passed to every scope's
            // resolver context.
            currentProcessModelId = processScopeIdentifiers.get(0).getProcessModelId();
            // Provide overridden process model id
            overriddenProcessModelId = null;
            if (overriddenProcessModel != null) {
                overriddenProcessModelId = processScopeIdentifiers.get(processScopeIdentifiers.size() - 1).getProcessModelId();
            }
        }
        return this.getProcessScopes(processScopeIdentifiers, currentProcessModelId, overriddenProcessModelId, overriddenProcessModel);
    }

    /**
     * Create a list of {@link ProcessScopeRepresentation} from a list of process scope identifiers,
     * an excluded sub process model id and an optional overriding process model
     */
    public List<ProcessScopeRepresentation> getProcessScopes(List<ProcessScopeIdentifierRepresentation> processScopeIdentifiers,
                                                             Long excludedSubProcessModelId, Long overriddenProcessModelId, String overriddenProcessModel) {
        // One provider is shared by all scopes in the list, so the override applies wherever that
        // model id is requested.
        ProcessScopeDataProvider processScopeDataProvider = this.createResolverDataProvider(overriddenProcessModelId, overriddenProcessModel);

        List<ProcessScopeRepresentation> processScopes = new LinkedList<ProcessScopeRepresentation>();
        for (ProcessScopeIdentifierRepresentation processScopeIdentifier : processScopeIdentifiers) {
            processScopes.add(getProcessScope(processScopeIdentifier, excludedSubProcessModelId, processScopeDataProvider));
        }

        return processScopes;
    }

    /**
     * Create a {@link ProcessScope}
     * Takes a {@link ProcessScopeIdentifierRepresentation} and the {@link ProcessScopeDataProvider} as an input
     */
    protected ProcessScope getProcessScope(ProcessScopeIdentifierRepresentation processIdentifier,
                                           Long excludedSubProcessModelId,
                                           ProcessScopeDataProvider processScopeDataProvider) {
        // The model is fetched through the provider, which is where an overridden model string
        // takes the place of the stored one.
        Model model = processScopeDataProvider.getProcessModel(processIdentifier.getProcessModelId());
        ProcessScopeResolver resolver = processScopeDataProvider.getProcessScopeResolver(model, processScopeDataProvider);
        // Each scope gets a fresh context carrying only the excluded sub process model id.
        ResolverContext resolveContext = new ResolverContext(excludedSubProcessModelId);
        return resolver.resolve(model, processIdentifier.getProcessActivityId(), resolveContext);
    }
}
