/*
 * Manages stencil sets: it reads their stored JSON into info definitions, saves new versions,
 * handles favorites and comments, deletes sets with their children, and builds merged runtime
 * script files for a tenant. Every versioning path calls createStencilSetHistory before it changes
 * the entity, so the history row keeps the state and version number from before the change.
 * createTenantMergedScriptFile rebuilds the runtime copies of script type 1 files and then writes
 * a merged "controllers" file and a merged "libraries" file through saveMergedScriptFile. Wherever
 * a tenant id is taken, null selects the rows whose tenant is null, so the null case is its own
 * scope and not a wildcard.
 */
package com.welvaren.service.editor;

import com.welvaren.content.storage.api.ContentObject;
import com.welvaren.content.storage.api.ContentStorage;
import com.welvaren.domain.editor.AbstractScriptFile;
import com.welvaren.domain.editor.ScriptFile;
import com.welvaren.domain.editor.StencilSet;
import com.welvaren.domain.editor.StencilSetComment;
import com.welvaren.domain.editor.StencilSetFavorite;
import com.welvaren.domain.editor.StencilSetHistory;
import com.welvaren.domain.idm.User;
import com.welvaren.domain.runtime.Form;
import com.welvaren.domain.runtime.RuntimeScriptFile;
import com.welvaren.model.editor.stencil.BaseStencilItemDefinition;
import com.welvaren.model.editor.stencil.FormStencilItemDefinition;
import com.welvaren.model.editor.stencil.ScriptFileDefinition;
import com.welvaren.model.editor.stencil.StencilInfoDefinition;
import com.welvaren.repository.editor.ScriptFileRepository;
import com.welvaren.repository.editor.StencilSetCommentRepository;
import com.welvaren.repository.editor.StencilSetFavoriteRepository;
import com.welvaren.repository.editor.StencilSetHistoryRepository;
import com.welvaren.repository.editor.StencilSetRepository;
import com.welvaren.repository.editor.StencilSetShareInfoRepository;
import com.welvaren.repository.runtime.FormRepository;
import com.welvaren.repository.runtime.RuntimeScriptFileRepository;
import com.welvaren.security.SecurityUtils;
import com.welvaren.service.exception.InternalServerErrorException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class StencilSetService {

    private final Logger log = LoggerFactory.getLogger(StencilSetService.class);
    
    @Autowired
    protected StencilSetRepository stencilSetRepository;
    
    @Autowired
    protected StencilSetHistoryRepository stencilSetHistoryRepository;
    
    @Autowired
    protected StencilSetShareInfoRepository shareInfoRepository;
    
    @Autowired
    protected StencilSetFavoriteRepository favoriteRepository;
    
    @Autowired
    protected StencilSetCommentRepository commentRepository;
    
    /**
     * Parses, processes and regenerates stencil set JSON; every JSON path in this class hands the
     * parsed tree to this service.
     */
    @Autowired
    protected StencilSetJsonService stencilSetJsonService;
    
    @Autowired
    protected ScriptFileRepository scriptFileRepository;
    
    @Autowired
    protected RuntimeScriptFileRepository runtimeScriptFileRepository;
    
    @Autowired
    protected FormRepository formRepository;
    
    /**
     * Holds script bytes, which rows reference through contentStoreId; deleting or copying a
     * script row also needs calls here.
     */
    @Autowired 
    protected ContentStorage contentStorage;
    
    /**
     * Shared mapper used to parse stored stencil JSON bytes and to serialize regenerated JSON back
     * to bytes.
     */
    @Autowired
    protected ObjectMapper objectMapper;
    
    /**
     * Returns null for an unknown id instead of throwing, so callers must check the result.
     */
    public StencilSet getStencilSet(Long stencilSetId) {
    	return stencilSetRepository.findById(stencilSetId).orElse(null);
    }
    
    /**
     * The info object is built even when no row exists or the JSON is null, and in those cases it
     * is returned without JSON processing. Any parse or processing failure is logged with its
     * cause, and only the id reaches the rethrown InternalServerErrorException.
     */
    public StencilInfoDefinition getStencilInfo(Long stencilSetId) {
        StencilSet stencilSet = stencilSetRepository.findById(stencilSetId).orElse(null);
        StencilInfoDefinition info = new StencilInfoDefinition(stencilSet);
        
        // Both checks are needed: the row may be missing, and a stored set may have no JSON yet.
        if (stencilSet != null && stencilSet.getStencilSetJson() != null) {
            try {
                JsonNode stencilSetNode = objectMapper.readTree(stencilSet.getStencilSetJson());
                stencilSetJsonService.processStencilSetJson(stencilSetNode, info);
                
            } catch (Exception e) {
                log.error("Error reading stencil set json " + stencilSetId, e);
                throw new InternalServerErrorException("Error reading stencil set json " + stencilSetId);
            }
        } 
        
        return info;
    }
    
    /**
     * Same steps as getStencilInfo, but the id is looked up in the history repository, so it names
     * one archived history row and not the live stencil set.
     */
    public StencilInfoDefinition getHistoricStencilInfo(Long stencilSetId) {
        StencilSetHistory stencilSet = stencilSetHistoryRepository.findById(stencilSetId).orElse(null);
        StencilInfoDefinition info = new StencilInfoDefinition(stencilSet);
        
        if (stencilSet != null && stencilSet.getStencilSetJson() != null) {
            try {
                JsonNode stencilSetNode = objectMapper.readTree(stencilSet.getStencilSetJson());
                stencilSetJsonService.processStencilSetJson(stencilSetNode, info);
                
            } catch (Exception e) {
                log.error("Error reading stencil set json " + stencilSetId, e);
                throw new InternalServerErrorException("Error reading stencil set json " + stencilSetId);
            }
        } 
        
        return info;
    }
    
    /**
     * Plain persistence: no history snapshot is written and the version stays as it is.
     */
    public StencilSet saveStencilSet(StencilSet stencilSet) {
    	stencilSetRepository.save(stencilSet);
    	return stencilSet;
    }
    
    /**
     * Archives the current state and then bumps the version. For example, a set at version 4
     * produces a history row with version 4, and the set itself is saved as version 5.
     */
    public StencilSetHistory saveStencilForDeployment(StencilSet stencilSet) {
        StencilSetHistory history = createStencilSetHistory(stencilSet);
        stencilSetHistoryRepository.save(history);
        
        stencilSet.setVersion(stencilSet.getVersion() + 1);
        stencilSetRepository.save(stencilSet);
        return history;
    }
                    
    /**
     * Editor save: the pre-edit state is archived first, then name, description and comment come
     * from stencilInfo, the default flag is cleared, the version is increased and the current user
     * and time are stamped.
     */
    @Transactional(value="activitiTransactionManager")
    public StencilSet saveStencilSetForEditor(StencilSet stencilSet, StencilInfoDefinition stencilInfo) {
        StencilSetHistory history = createStencilSetHistory(stencilSet);
        stencilSetHistoryRepository.save(history);
        
        stencilSet.setName(stencilInfo.getName());
        stencilSet.setDescription(stencilInfo.getDescription());
        stencilSet.setDefaultStencilSet(false);
        stencilSet.setVersion(stencilSet.getVersion() + 1);
        stencilSet.setLastUpdated(new Date());
        stencilSet.setLastUpdatedBy(SecurityUtils.getCurrentUserObject());
        stencilSet.setComment(stencilInfo.getComment());
        
        // The JSON is re-read from the bytes already on the entity, not taken from stencilInfo.
        // Its items are extracted into a map and then regenerated together with stencilInfo, so
        // the items stored before come back merged with the edited info.
        if (stencilSet.getStencilSetJson() != null) {
            try {
                JsonNode stencilSetNode = objectMapper.readTree(stencilSet.getStencilSetJson());
                Map<String, ObjectNode> stencilItemMap = stencilSetJsonService.getStencilItemsFromJson(stencilSetNode);
                stencilSetNode = stencilSetJsonService.generateStencilSetJson(stencilItemMap, stencilInfo);
                
                objectMapper.getSerializationConfig().without(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY);  
                // The regenerated tree is serialized into an in-memory buffer, and the resulting
                // bytes replace the stored JSON before the entity is saved.
                ByteArrayOutputStream stencilStream = new ByteArrayOutputStream(); 
                objectMapper.writeValue(stencilStream, stencilSetNode);
                stencilSet.setStencilSetJson(stencilStream.toByteArray());
                IOUtils.closeQuietly(stencilStream);
                
            } catch (Exception e) {
                // Any failure aborts the save with InternalServerErrorException; the entity is not
                // saved, although the history row saved above is part of the same transaction.
                log.error("Error saving stencil set json " + stencilSet.getId(), e);
                throw new InternalServerErrorException("Error saving stencil set json " + stencilSet.getId());
            }
        }
        
        stencilSetRepository.save(stencilSet);
        return stencilSet;
    }
    
    /**
     * Import save: archives the current state, bumps the version and stamps the user, time and the
     * fixed comment "Stencil import". The JSON the caller placed on the entity is saved as is.
     */
    @Transactional(value="activitiTransactionManager")
    public StencilSet saveStencilSetForImport(StencilSet stencilSet) {
        StencilSetHistory history = createStencilSetHistory(stencilSet);
        stencilSetHistoryRepository.save(history);
        
        stencilSet.setVersion(stencilSet.getVersion() + 1);
        stencilSet.setLastUpdated(new Date());
        stencilSet.setLastUpdatedBy(SecurityUtils.getCurrentUserObject());
        stencilSet.setComment("Stencil import");
        
        stencilSetRepository.save(stencilSet);
        return stencilSet;
    }
    
    /**
     * Restores an old version as a new latest version and does not rewind the version number. For
     * example, reviving history version 3 of a set at version 7 archives version 7, then saves the
     * set as version 8 with version 3's name, description and JSON.
     */
    @Transactional(value="activitiTransactionManager")
    public void reviveStencilSetHistory(StencilSetHistory stencilSetHistory, String newVersionComment) {
        // The history row only stores the parent id, so the live set is loaded first; if it has
        // been deleted, the revive fails before anything is written.
        StencilSet latestStencilSet = stencilSetRepository.findById(stencilSetHistory.getStencilSetId()).orElseThrow(() -> new InternalServerErrorException("No stencil set found with id: " + stencilSetHistory.getStencilSetId()));
        
        // The current state is archived before it is overwritten, so the revive itself can later
        // be undone.
        StencilSetHistory latestStencilSetHistory = createStencilSetHistory(latestStencilSet);
        stencilSetHistoryRepository.save(latestStencilSetHistory);
        
        User user = SecurityUtils.getCurrentUserObject();
        latestStencilSet.setVersion(latestStencilSet.getVersion() + 1);
        latestStencilSet.setLastUpdated(new Date());
        latestStencilSet.setLastUpdatedBy(user);
        latestStencilSet.setName(stencilSetHistory.getName());
        latestStencilSet.setDescription(stencilSetHistory.getDescription());
        latestStencilSet.setStencilSetJson(stencilSetHistory.getStencilSetJson());
        
        latestStencilSet.setComment(newVersionComment);
        
        stencilSetRepository.save(latestStencilSet);
    }
    
    /**
     * Four cases: an existing favorite with false is deleted, a missing favorite with true is
     * created, and the other two combinations do nothing. Repeating a call therefore has no
     * further effect.
     */
    @Transactional(value="activitiTransactionManager")
    public void setStencilSetFavorite(StencilSet stencilSet, User user, boolean favorite) {
        StencilSetFavorite stencilFavorite = favoriteRepository.findByStencilSetIdAndUserId(stencilSet.getId(), user.getId());
        if (stencilFavorite != null) {
            if(!favorite) {
                favoriteRepository.delete(stencilFavorite);
            }
            
        } else if(favorite) {
        	stencilFavorite = new StencilSetFavorite();
        	stencilFavorite.setStencilSet(stencilSet);
        	stencilFavorite.setUser(user);
            
        	favoriteRepository.save(stencilFavorite);
        }
    }
    
    /**
     * Rebuilds the tenant's runtime scripts in two passes. The first pass walks the given form
     * stencil history rows. The second pass walks the tenant's other stencil type 3 history rows
     * that have forms. Both passes collect referenced script files and component controller code.
     * Finally the libraries are concatenated and both merged files are saved.
     */
    public void createTenantMergedScriptFile(Collection<StencilSetHistory> formStencilSets, Long tenantId) {
        // With no input, the method returns before any runtime rows are deleted, so the existing
        // runtime scripts stay untouched.
        if (CollectionUtils.isEmpty(formStencilSets)) {
            return;
        }
        
        // fetch all original script files that are part of the form stencils
        List<ScriptFile> scriptFileTenantList = null;
        // Only script type 1 files of this tenant scope can be picked up in the first pass.
        if (tenantId != null) {
            scriptFileTenantList = scriptFileRepository.findByTenantIdAndScriptType(tenantId, 1);
        } else {
            scriptFileTenantList = scriptFileRepository.findByTenantIdIsNullAndScriptType(1);
        }
        
        // The files are indexed by id so the script references inside the stencil JSON can be
        // resolved in constant time.
        Map<Long, ScriptFile> scriptFileMap = new HashMap<Long, ScriptFile>();
        if (CollectionUtils.isNotEmpty(scriptFileTenantList)) {
            for (ScriptFile scriptFile : scriptFileTenantList) {
                scriptFileMap.put(scriptFile.getId(), scriptFile);
            }
        }
        
        List<Long> formStencilIds = new ArrayList<Long>();
        // Insertion order decides the order in which library contents are concatenated later, and
        // a repeated id keeps the position of its first insertion.
        Map<Long, AbstractScriptFile> cleanedScriptFileMap = new LinkedHashMap<Long, AbstractScriptFile>(); // need to preserve order
        
        StringBuilder controllerScriptBuilder = new StringBuilder();
        
        if (CollectionUtils.isNotEmpty(formStencilSets)) {
            for (StencilSetHistory formStencilSet : formStencilSets) {
                // The parent stencil set ids are recorded so the second pass can skip the sets
                // already handled here.
                formStencilIds.add(formStencilSet.getStencilSetId());
                
                StencilInfoDefinition formStencilInfo = new StencilInfoDefinition(formStencilSet);
                if (formStencilSet.getStencilSetJson() != null) {
                    try {
                        JsonNode stencilSetNode = objectMapper.readTree(formStencilSet.getStencilSetJson());
                        stencilSetJsonService.processStencilSetJson(stencilSetNode, formStencilInfo);
                        
                    } catch (Exception e) {
                        log.error("Error reading stencil set json " + formStencilSet.getId(), e);
                        throw new InternalServerErrorException("Error reading stencil set json " + formStencilSet.getId());
                    }
                } 
                
                if (CollectionUtils.isNotEmpty(formStencilInfo.getStencilItems())) {
                    for (BaseStencilItemDefinition stencilItem : formStencilInfo.getStencilItems()) {
                        // The cast assumes each item parsed from a form stencil is a
                        // FormStencilItemDefinition; any other item type throws
                        // ClassCastException.
                        FormStencilItemDefinition formStencilItem = (FormStencilItemDefinition) stencilItem;
                        if (CollectionUtils.isNotEmpty(formStencilItem.getScriptFiles())) {
                            for (ScriptFileDefinition fileDef : formStencilItem.getScriptFiles()) {
                                // References with a null id, or with an id outside this tenant's
                                // script type 1 files, are dropped. Several references to the same
                                // id collapse into one entry.
                                if (fileDef.getId() != null && scriptFileMap.containsKey(fileDef.getId())) {
                                    cleanedScriptFileMap.put(fileDef.getId(), scriptFileMap.get(fileDef.getId()));
                                }
                            }
                        }
                        
                        // Each non-empty controller snippet is followed by a blank line, so
                        // adjacent snippets stay separate in the merged file.
                        if (StringUtils.isNotEmpty(formStencilItem.getComponentControllerCode())) {
                            controllerScriptBuilder.append(formStencilItem.getComponentControllerCode());
                            controllerScriptBuilder.append("\n\n");
                        }
                    }
                }
            }
        }
        
        // Every existing runtime copy of script type 1 in this scope is removed before the fresh
        // copies are made; otherwise each rebuild would add duplicate rows.
        if (tenantId != null) {
            runtimeScriptFileRepository.deleteInBatchByScriptTypeAndTenantId(1, tenantId);
        } else {
            runtimeScriptFileRepository.deleteInBatchByScriptTypeAndTenantIdIsNull(1);
        }
        
        // Copy cleaned set of script files to runtime tables
        Collection<AbstractScriptFile> cleanedScriptFiles = cleanedScriptFileMap.values();
        if (CollectionUtils.isNotEmpty(cleanedScriptFiles)) {
            // Each copy gets its own new content object, see createRuntimeScriptFile.
            for (AbstractScriptFile scriptFile : cleanedScriptFiles) {
                createRuntimeScriptFile(scriptFile);
            }
        }
        
        // Now we have a clean set of form stencil sets, the associated script 
        // files and all controller code, collect the remaining form stencil sets.
        List<StencilSetHistory> stencilSetTenantList = null;
        // Candidates for the second pass: every stencil type 3 history row in the tenant scope.
        if (tenantId != null) {
        	stencilSetTenantList = stencilSetHistoryRepository.findStencilsByTenantIdAndStencilType(tenantId, 3);
        } else {
        	stencilSetTenantList = stencilSetHistoryRepository.findStencilsByTenantIdIsNullAndStencilType(3);
        }
        
        Map<Long, StencilSetHistory> cleanedStencilMap = new HashMap<Long, StencilSetHistory>();
        if (CollectionUtils.isNotEmpty(stencilSetTenantList)) {
            for (StencilSetHistory stencilSetHistory : stencilSetTenantList) {
                // Sets handled in the first pass are skipped, and for each remaining stencil set
                // id only the first history row the query returns is kept.
                if ( (!formStencilIds.contains(stencilSetHistory.getStencilSetId()) 
                            ) && !cleanedStencilMap.containsKey(stencilSetHistory.getStencilSetId())) {
                    cleanedStencilMap.put(stencilSetHistory.getStencilSetId(), stencilSetHistory);
                }
            }
        }
        
        // Map the runtime script files by their original script id
        List<RuntimeScriptFile> runtimeScriptFileTenantList = null;
        // This is queried after the copies above, so the result holds the runtime rows just
        // created.
        if (tenantId != null) {
            runtimeScriptFileTenantList = runtimeScriptFileRepository.findByTenantIdAndScriptType(tenantId, 1);
        } else {
        	runtimeScriptFileTenantList = runtimeScriptFileRepository.findByTenantIdIsNullAndScriptType(1);
        }
        
        Map<Long, AbstractScriptFile> runtimeScriptFileMap = new HashMap<Long, AbstractScriptFile>();
        if (CollectionUtils.isNotEmpty(runtimeScriptFileTenantList)) {
            for (RuntimeScriptFile scriptFile : runtimeScriptFileTenantList) {
                // Keyed by getScriptId, the original script file id, so the ids referenced in
                // stencil JSON resolve to their runtime copies.
                runtimeScriptFileMap.put(scriptFile.getScriptId(), scriptFile);
            }
        }
        
        // See if we still have form stencils missing server side controller code and handle 
        // any remaining scripts in the stencil json
        Collection<StencilSetHistory> filteredStencilSets = cleanedStencilMap.values();
        if (CollectionUtils.isNotEmpty(filteredStencilSets)) {
            // The iteration order of the HashMap values is unspecified, so controller code from
            // this pass is appended in no guaranteed order.
            for (StencilSetHistory stencilSet : filteredStencilSets) {
                // only stencils that have a form are eligible
                List<Form> forms = formRepository.findByStencilSetId(stencilSet.getId());
                if (CollectionUtils.isNotEmpty(forms)) {
                    StencilInfoDefinition stencilInfo = new StencilInfoDefinition(stencilSet);
                    if (stencilSet.getStencilSetJson() != null) {
                        try {
                            JsonNode stencilSetNode = objectMapper.readTree(stencilSet.getStencilSetJson());
                            // Unlike the first pass, the deploy variant also receives the runtime
                            // script map.
                            stencilSetJsonService.processFormStencilSetJsonForDeploy(stencilSetNode, stencilInfo, runtimeScriptFileMap);
                            
                        } catch (Exception e) {
                            log.error("Error reading stencil set json " + stencilSet.getId(), e);
                            throw new InternalServerErrorException("Error reading stencil set json " + stencilSet.getId());
                        }
                    } 
                    
                    if (CollectionUtils.isNotEmpty(stencilInfo.getStencilItems())) {
                        for (BaseStencilItemDefinition stencilItem : stencilInfo.getStencilItems()) {
                            FormStencilItemDefinition formStencilItem = (FormStencilItemDefinition) stencilItem;
                            
                            if (CollectionUtils.isNotEmpty(formStencilItem.getScriptFiles())) {
                                for (ScriptFileDefinition fileDef : formStencilItem.getScriptFiles()) {
                                    // When an id is already present from the first pass, the
                                    // runtime copy replaces the original as the value but keeps
                                    // the original position in the order.
                                    if (fileDef.getId() != null && runtimeScriptFileMap.containsKey(fileDef.getId())) {
                                        cleanedScriptFileMap.put(fileDef.getId(), runtimeScriptFileMap.get(fileDef.getId()));
                                    }
                                }
                            }

                            if (StringUtils.isNotEmpty(formStencilItem.getComponentControllerCode())) {
                                controllerScriptBuilder.append(formStencilItem.getComponentControllerCode());
                                controllerScriptBuilder.append("\n\n");
                            }
                        }
                    }
                }
            }
        }
        
        // Merge all library script files into a shared script file
        List<String> libraryFileNames = new ArrayList<String>();
        StringBuilder libraryScriptBuilder = new StringBuilder();
        // Only entries with stored content and a non-empty filename are merged, and a filename is
        // included once. For example, ids 5 and 9 that are both named "util.js" add only the
        // content of whichever comes first.
        for (AbstractScriptFile scriptFile : cleanedScriptFileMap.values()) {
            if (scriptFile.getContentStoreId() != null) {
                if (StringUtils.isNotEmpty(scriptFile.getFilename()) && !libraryFileNames.contains(scriptFile.getFilename())) {
                    libraryFileNames.add(scriptFile.getFilename());
                    
                    // retrieve content
                    InputStream contentStream = null;
                    try {
                        // A failure to read one file is logged and the loop moves on, so the
                        // merged library simply lacks that file's content.
                        contentStream = contentStorage.getContentObject(scriptFile.getContentStoreId()).getContent();
                        libraryScriptBuilder.append(IOUtils.toString(contentStream));
                        libraryScriptBuilder.append("\n\n");
                        
                    } catch (Exception e) {
                        log.error("Error appending script content " + scriptFile.getId(), e);
                    } finally {
                        if (contentStream != null) {
                            IOUtils.closeQuietly(contentStream);
                        }
                    }
                }
            }
        }
        
        // Both merged files are written even when their builder is empty; an empty builder gives
        // zero-length content.
        saveMergedScriptFile(controllerScriptBuilder, 3, "controllers", tenantId, null);
        saveMergedScriptFile(libraryScriptBuilder, 2, "libraries", tenantId, null);
    }
    
    /**
     * Stamps the comment with the current time and persists it at once.
     */
    public StencilSetComment addCommentToStencilSet(StencilSet stencilSet, String message, User user) {
    	StencilSetComment comment = new StencilSetComment();
        comment.setCommentDate(Calendar.getInstance().getTime());
        comment.setMessage(message);
        comment.setStencilSet(stencilSet);
        comment.setUser(user);
        
        commentRepository.save(comment);
        return comment;
    }
    
    /**
     * True exactly when a favorite row exists for this pair; the user must be non-null because its
     * id is read.
     */
    public boolean isStencilSetFavoriteForUser(Long stencilSetId, User user) {
        return favoriteRepository.findByStencilSetIdAndUserId(stencilSetId, user.getId()) != null;
    }
    
    /**
     * History rows are deleted one by one before the set and its children are removed.
     */
    @Transactional(value="activitiTransactionManager")
    public void deleteStencilSet(StencilSet stencilSet) {
        List<StencilSetHistory> historyList = stencilSetHistoryRepository.findByStencilSetIdOrderByIdDesc(stencilSet.getId());
        if (CollectionUtils.isNotEmpty(historyList)) {
            for (StencilSetHistory stencilSetHistory : historyList) {
            	stencilSetHistoryRepository.delete(stencilSetHistory);
            }
        }
        
        deleteStencilSetAndChildren(stencilSet);
    }
    
    /**
     * Share info, favorites and comments are removed in batch before the set row itself.
     */
    protected void deleteStencilSetAndChildren(StencilSet stencilSet) {
    	shareInfoRepository.deleteInBatchByStencilSetId(stencilSet.getId());
    	favoriteRepository.deleteInBatchByStencilSetId(stencilSet.getId());
    	commentRepository.deleteInBatchByStencilSetId(stencilSet.getId());
    	
        // Only stencil type 3 sets own script files. Their stored content objects are deleted
        // first, and their rows after that, because the rows carry the contentStoreId values
        // needed to find the content.
        if (stencilSet.getStencilType() == 3) {
        	List<ScriptFile> scriptFiles = scriptFileRepository.findByStencilSetId(stencilSet.getId());
            if (CollectionUtils.isNotEmpty(scriptFiles)) {
            	for (ScriptFile scriptFile : scriptFiles) {
            		if (scriptFile.getContentStoreId() != null) {
            		    contentStorage.deleteContentObject(scriptFile.getContentStoreId());
            		}
            	}
            }
            scriptFileRepository.deleteInBatchByStencilSetId(stencilSet.getId());
        }
        
        stencilSetRepository.delete(stencilSet);
    }
    
    /**
     * Copies the entity's fields into a new history object. The set's own id goes into
     * stencilSetId, which links the snapshot to its parent, while the history object's own id is
     * left unset.
     */
    protected StencilSetHistory createStencilSetHistory(StencilSet stencilSet) {
        StencilSetHistory history = new StencilSetHistory();
        history.setComment(stencilSet.getComment());
        history.setContentType(stencilSet.getContentType());
        history.setCreated(stencilSet.getCreated());
        history.setDefaultStencilSet(stencilSet.isDefaultStencilSet());
        history.setDescription(stencilSet.getDescription());
        history.setLastUpdated(stencilSet.getLastUpdated());
        history.setLastUpdatedBy(stencilSet.getLastUpdatedBy());
        history.setName(stencilSet.getName());
        history.setStencilSetId(stencilSet.getId());
        history.setStencilSetJson(stencilSet.getStencilSetJson());
        history.setStencilType(stencilSet.getStencilType());
        history.setUser(stencilSet.getUser());
        history.setVersion(stencilSet.getVersion());
        return history;
    }
    
    /**
     * Upserts one merged runtime file per script type and tenant scope. The stencilSetId argument
     * is not read here.
     */
    protected void saveMergedScriptFile(StringBuilder scriptBuilder, Integer scriptFileType, String name, Long tenantId, Long stencilSetId) {
        List<RuntimeScriptFile> scriptFiles = null;
        if (tenantId != null) {
            scriptFiles = runtimeScriptFileRepository.findByTenantIdAndScriptType(tenantId, scriptFileType);
        } else {
            scriptFiles = runtimeScriptFileRepository.findByTenantIdIsNullAndScriptType(scriptFileType);
        }
        
        RuntimeScriptFile scriptFile = null;
        ContentObject contentObject = null;
        byte[] scriptBytes = scriptBuilder.toString().getBytes();
        if (CollectionUtils.isNotEmpty(scriptFiles)) {
            // When several rows match, only the first is updated, and its version increases by
            // one.
            scriptFile = scriptFiles.get(0);
            scriptFile.setVersion(scriptFile.getVersion() + 1L);
            
            if (scriptFile.getContentStoreId() != null) {
                // An existing content object is overwritten in place; a row without content gets a
                // new content object.
                contentObject = contentStorage.updateContentObject(scriptFile.getContentStoreId(), new ByteArrayInputStream(scriptBytes), Long.valueOf(scriptBytes.length));
            } else {
                contentObject = contentStorage.createContentObject(new ByteArrayInputStream(scriptBytes), Long.valueOf(scriptBytes.length));
            }
            
        } else {
            scriptFile = new RuntimeScriptFile();
            scriptFile.setName(name);
            scriptFile.setCreated(new Date());
            scriptFile.setCreatedBy(SecurityUtils.getCurrentUserObject());
            // A new row is named after the given name, for example "controllers" with the file
            // "controllers.js", and starts at version 1.
            scriptFile.setFilename(name + ".js");
            scriptFile.setScriptType(scriptFileType);
            scriptFile.setTenantId(tenantId);
            scriptFile.setVersion(1L);
            
            contentObject = contentStorage.createContentObject(new ByteArrayInputStream(scriptBytes), Long.valueOf(scriptBytes.length));
        }
        
        if (scriptFile != null) {
            // The row is pointed at the written content, and its size is the byte length of the
            // encoded script string.
            scriptFile.setContentStoreId(contentObject.getId());
            scriptFile.setContentSize((long) scriptBytes.length);
            runtimeScriptFileRepository.save(scriptFile);
        }
    }
    
    /**
     * Copies metadata from an original script file into a new runtime row, and scriptId keeps the
     * original id for later lookups.
     */
    protected void createRuntimeScriptFile(AbstractScriptFile scriptFile) {
        RuntimeScriptFile runtimeScriptFile = new RuntimeScriptFile();
        
        runtimeScriptFile.setScriptId(scriptFile.getId());
        runtimeScriptFile.setContentSize(scriptFile.getContentSize());
        runtimeScriptFile.setCreated(scriptFile.getCreated());
        runtimeScriptFile.setCreatedBy(scriptFile.getCreatedBy());
        runtimeScriptFile.setFilename(scriptFile.getFilename());
        runtimeScriptFile.setName(scriptFile.getName());
        runtimeScriptFile.setScriptType(scriptFile.getScriptType());
        runtimeScriptFile.setTenantId(scriptFile.getTenantId());
        runtimeScriptFile.setVersion(scriptFile.getVersion());
        
        // The bytes are read fully and written into a new content object, so the runtime copy does
        // not share storage with the original.
        if (scriptFile.getContentStoreId() != null) {
            // get content from old object and copy to runtime table
            InputStream contentStream = null;
            try {
                contentStream = contentStorage.getContentObject(scriptFile.getContentStoreId()).getContent();
                ContentObject newContentObject = contentStorage.createContentObject(new ByteArrayInputStream(IOUtils.toByteArray(contentStream)), scriptFile.getContentSize());
                runtimeScriptFile.setContentStoreId(newContentObject.getId());
                
            } catch (Exception e) {
                // When the copy fails, the error is logged and the row below is still saved, but
                // it has no contentStoreId, so the library merge will skip it.
                log.error("Error copying script content " + scriptFile.getId(), e);
            } finally {
                if (contentStream != null) {
                    IOUtils.closeQuietly(contentStream);
                }
            }
        }
        
        runtimeScriptFileRepository.save(runtimeScriptFile);
    }
}
