/*
 * Reads and writes content-repository folders through CMIS for data-model entities. getMappedValue
 * finds a folder by path or id under the current user's session and copies each mapped attribute's
 * property, as a string, into a JSON object. storeEntity builds a CMIS property map from attribute
 * values, takes the object type and aspects from the entity's table name, then finds the target
 * folder (by cmis:objectId, or by cmis:name under cmis:parentId) and either updates it or creates
 * it under its parent. Both paths get their session from getSession, which caches one OpenCMIS
 * session per user name and repository service id in a static map shared by all instances and
 * threads.
 */
package com.welvaren.service.runtime;

import com.welvaren.alfrescoconnector.UserCredentials;
import com.welvaren.alfrescoconnector.service.AlfrescoContext;
import com.welvaren.alfrescoconnector.service.AlfrescoServices;
import com.welvaren.model.editor.datamodel.DataModelAttributeRepresentation;
import com.welvaren.model.editor.datamodel.DataModelDefinitionRepresentation;
import com.welvaren.model.editor.datamodel.DataModelEntityRepresentation;
import com.welvaren.runtime.activiti.bean.datamodel.AttributeMappingWrapper;
import com.welvaren.security.SecurityUtils;
import com.welvaren.service.api.AlfrescoEndpointService;
import com.welvaren.service.editor.datamodel.converter.AlfrescoContentModelConverter;
import com.welvaren.service.runtime.integration.alfresco.AlfrescoContextOnPremBuilder;
import com.welvaren.variable.VariableEntityWrapper;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.activiti.engine.ActivitiException;
import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Repository;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.api.SessionFactory;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.client.util.FileUtils;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.data.AllowableActions;
import org.apache.chemistry.opencmis.commons.enums.Action;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConnectionException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisUnauthorizedException;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring registers this bean under an explicit name, so other beans must refer to it by that name.
 * It keeps no per-request state: its only mutable state is the static session cache.
 */
@Service(value="activiti_alfrescoRepoDataModelService")
public class AlfrescoRepositoryDataModelService {

    private static Logger logger = LoggerFactory.getLogger(AlfrescoRepositoryDataModelService.class);
    /**
     * CMIS 1.1 property name for secondary types; storeEntity puts the aspect list under this key
     * only when at least one aspect exists.
     */
    private static final String SECONDARY_OBJECT_TYPE_IDS_PROP_NAME = "cmis:secondaryObjectTypeIds";
    /**
     * Prefix that marks an aspect entry in an entity's table name. getNodeType and getNodeAspects
     * both use it to tell aspects apart from the node type.
     */
    private static final String ALFRESCO_ASPECT_MARKER = "P:";
    /**
     * Session cache keyed by getConnectionName ("username-serviceId"). The code shown never
     * removes entries, so a cached session is reused for the life of the class. It is static and
     * concurrent because the bean is shared across threads.
     */
    private static Map<String, Session> repoConnections = new ConcurrentHashMap<>();

    @Autowired   
    protected ObjectMapper objectMapper;
    
    @Autowired
    protected AlfrescoEndpointService alfrescoEndpointService;
    
    @Autowired
    protected AlfrescoServices alfrescoServices;
    
    @Autowired protected AlfrescoContextOnPremBuilder alfrescoContextOnPremBuilder;

    // Reads the folder identified by fieldValue (path or id) and returns the mapped
    // attributes of the entity as JSON. Returns an empty object on CMIS errors.
    public ObjectNode getMappedValue(   DataModelDefinitionRepresentation dataModel, 
                                        DataModelEntityRepresentation entityDefinition,
                                        String fieldName, Object fieldValue)
    {        
        // The attribute count in this log line calls getAttributes().size(), so a null attribute
        // list already fails here.
        logger.info("getMappedValue() EntityDefinition "+
                      "[Name=" +entityDefinition.getName()+ "]"+
                      "[TableName=" +entityDefinition.getTableName()+ "]"+
                      "[Id=" +entityDefinition.getId()+ "]"+
                      "[Attributes="+entityDefinition.getAttributes().size()+"]"+
                      " [fieldName="+ fieldName + "]"+ 
                      " [variableValue="+fieldValue + "]"); 
        
        // - id of the repository linked to the data model
        Long alfrescoRepoServiceId = dataModel.getDataSourceId();
        // A data model with no linked data source cannot be resolved to a repository. The method
        // stops with an ActivitiException instead of a CMIS error, so the caller sees a
        // configuration problem.
        if(alfrescoRepoServiceId == null){
            throw new ActivitiException("Alfresco Repository service ID is null in Data Model ("+dataModel.getName()+"). " +
                    "Is there an Alfresco Repository configured and linked to the Data Model?");   
        }

        // login to alfresco using the current user's credentials
        // get the folder using the field value
        Folder folder = null;
        // Only CmisBaseException is caught. ActivitiException from getSession (no logged-on user,
        // no credentials) still propagates. CmisConnectionException (no repository found) and
        // lookup failures such as not-found or unauthorized are turned into an empty JSON object.
        // fieldValue must be non-null because toString is called on it.
        try{
            // Passing a null user id makes getSession use the currently logged-on user. fieldValue
            // may be an absolute path or an object id; FileUtils decides how to resolve it.
            folder = FileUtils.getFolder(fieldValue.toString(), getSession(null, alfrescoRepoServiceId));
        }catch(CmisBaseException cbe){
            logger.error("CMIS Error: {}", cbe.getMessage());
            if(logger.isDebugEnabled()){
                logger.debug("CMIS Error: ", cbe);
            }
            // An empty object, not null, so callers get a uniform JSON result when the folder
            // cannot be read.
            return objectMapper.createObjectNode();
        }
        // A new converter is created per call. It maps each data-model mapped name to the property
        // id that CMIS getPropertyValue expects.
        AlfrescoContentModelConverter contentModelConvert = new AlfrescoContentModelConverter();
        ObjectNode fetchedEntityAsJSON = objectMapper.createObjectNode();
        // Each entity attribute yields one JSON field named by the attribute name, not the mapped
        // name. If two attributes share a name, the later one overwrites the earlier.
        for (DataModelAttributeRepresentation attribute : entityDefinition.getAttributes())
        {
            String attrName =  attribute.getName();
            String propName =  attribute.getMappedName(); 
            logger.info("   AttributeDefinition [Name="+attrName+"]"+"[Value="+propName+"]");
            
            // get property from content repo
            propName = contentModelConvert.convertPropertyToCMIS(propName); // convert the mapped name to its CMIS property name
            // Default for a missing or null property, so every attribute key is present in the
            // response even when the folder lacks that property.
            String value = "";
            Object valueObj = folder.getPropertyValue(propName);
            if(valueObj != null){
                // Date and calendar values are normalised through date2String into a UTC timestamp
                // with milliseconds. All other values fall back to toString, so multi-valued
                // properties come out as the list's string form.
                if (valueObj instanceof Date) {
                    value = date2String((Date) valueObj);
                }else if (valueObj instanceof GregorianCalendar) {
                    value = date2String(((GregorianCalendar) valueObj).getTime());
                }else{
                    value = valueObj.toString();
                }
            }
            fetchedEntityAsJSON.put(attrName, value); // set value to be sent back
        }
        logger.info("getMappedValue() Response: "+fetchedEntityAsJSON.toString());
        return fetchedEntityAsJSON;  
    }

    /**
     * Logs the entity and key and returns null without touching the repository, so callers must
     * handle a null wrapper.
     */
    public VariableEntityWrapper getVariableEntity( String keyValue,
                                                    String variableName,
                                                    String processDefinitionId, 
                                                    DataModelEntityRepresentation entityValue)
    {
        logger.info("NOT IMPLEMENTED getVariableEntity() Entity "+
                "[Name=" +entityValue.getName()+ "]"+
                "[TableName=" +entityValue.getTableName()+ "]"+
                "[Id=" +entityValue.getId()+ "]"+
                "[Attributes="+entityValue.getAttributes().size()+"]"+
                " [keyValue="+ keyValue + "]"+ 
                " [variableName="+variableName + "]"); 
        return null; 
    }
    
    /**
     * Creates or updates the folder described by the attribute values and returns its id.
     */
    public String storeEntity(List<AttributeMappingWrapper> attributeDefinitionsAndValues,
            DataModelEntityRepresentation entityDefinition,
            DataModelDefinitionRepresentation dataModel,
            Long activitiUserId){

        // Same configuration check as in getMappedValue; it runs before any session or property
        // work.
        Long alfrescoRepoServiceId = dataModel.getDataSourceId();
        if(alfrescoRepoServiceId == null){
            throw new ActivitiException("Alfresco Repository service ID is null in Data Model ("+dataModel.getName()+"). " +
                    "Is there an Alfresco Repository configured and linked to the Data Model?");   
        } 

        // parse
        Map<String, Object> cmisPropertiesMap = createCmisProperties(attributeDefinitionsAndValues, entityDefinition);

        // Unlike getMappedValue, an explicit user id is passed here; null still falls back to the
        // current user inside getSession.
        Session alfrescoSession = getSession(activitiUserId, alfrescoRepoServiceId);
        // CMIS exceptions from the lookup, the permission checks or create/update are not caught
        // here and reach the caller of storeEntity.
        Folder folder = createOrUpdateFolder(alfrescoSession, cmisPropertiesMap);

        return folder.getId();
    }

    /*
    * Create alfresco folder properties (nodeType: String, aspects: List<String>) 
    * used to create the folder in the content repository
    */
    private Map<String, Object> createCmisProperties(List<AttributeMappingWrapper> attributeDefinitionsAndValues,
                                                        DataModelEntityRepresentation entityDefinition){
        // Keys are CMIS property ids; values are the raw attribute values, except for the type id
        // (a String) and the aspect list (a List of Strings).
        Map<String, Object> cmisPropertiesMap = new HashMap<>();
        AlfrescoContentModelConverter contentModelConvert = new AlfrescoContentModelConverter();
        
        // add properties from "AttributeDefinitionsAndValues"
        for (AttributeMappingWrapper attributeMappingWrapper : attributeDefinitionsAndValues)
        {
            String attrName = attributeMappingWrapper.getAttribute().getMappedName();
            Object attrValue =  attributeMappingWrapper.getValue();
            logger.info("   AttributeDefinition [Name="+attrName+"][Value="+attrValue+"]");
            // Null values are skipped, so an attribute without a value leaves the folder's
            // existing property alone on update. Two attributes mapping to the same CMIS name keep
            // the last non-null value.
            attrName = contentModelConvert.convertPropertyToCMIS(attrName); // convert the mapped name to its CMIS property name
            if (attrValue != null)
              cmisPropertiesMap.put(attrName, attrValue);
          }
        
        // add node type (mandatory, e.g: "cmis:folder")
        cmisPropertiesMap.put(PropertyIds.OBJECT_TYPE_ID, getCmisNodeType(entityDefinition));
        
        // prepare and add node aspects (optional)
        List<String> nodeAspectList = getCmisNodeAspect(entityDefinition);
        // Omitting the key when there are no aspects keeps secondary types out of the
        // create/update call entirely.
        if (!nodeAspectList.isEmpty()){
            cmisPropertiesMap.put(SECONDARY_OBJECT_TYPE_IDS_PROP_NAME, nodeAspectList);
        }
        
        return cmisPropertiesMap;
    }

    // The entity's table name holds the node type followed by optional aspects,
    // e.g: 'cmis:folder, P:cm:versionable, P:cm:dublincore'.
    // The node type is removed and the remaining 'P:' aspects are returned as a list,
    // e.g: ['P:cm:versionable','P:cm:dublincore']
    private List<String> getCmisNodeAspect(DataModelEntityRepresentation entityDefinition){
        // Example: 'cmis:folder, P:cm:versionable' gives node type 'cmis:folder'. Removing it
        // leaves ', P:cm:versionable', which getNodeAspects splits on commas. The leading empty
        // entry is dropped as blank, leaving ['P:cm:versionable'].
        String typeAndAspects = entityDefinition.getTableName();
        String nodeType = getNodeType(typeAndAspects);
        // Every occurrence of the node type text is removed from the raw table name, and
        // surrounding spaces are left for the split in getNodeAspects to trim.
        String nodeAspects = StringUtils.remove(typeAndAspects, nodeType);
        return getNodeAspects(nodeAspects);
    }
    
    // Get the node type from the entity's table name, e.g: 'cmis:folder, P:cm:versionable' -> 'cmis:folder'
    private String getCmisNodeType(DataModelEntityRepresentation entityDefinition){
        // Also validates the type: getNodeType throws an ActivitiException for unsupported or
        // non-folder types, so this call can abort storeEntity.
        String typeAndAspects = entityDefinition.getTableName(); // nodeType,P:nodeAspect1,P:nodeAspect2
        
        // seperate P: aspects from the node type.
        return getNodeType(typeAndAspects);
    }
    
    /**
     * findNodeFolder returns null only when a path lookup finds nothing. An id that does not exist
     * raises CmisObjectNotFoundException from getObject instead, so creation happens only for path
     * or name targets.
     */
    private Folder createOrUpdateFolder(Session alfrescoSession, Map<String, Object> props){
        Folder folder =  findNodeFolder(alfrescoSession, props);
        if (folder == null){
            // When the target was located by name, the parent is looked up a second time here.
            // cmis:parentId must be present or an ActivitiException is thrown.
            Folder parentFolder =  findNodeParent(alfrescoSession, props);
            //create folder because it does not exist;
            folder = parentFolder.createFolder(props);
        }else{
            //update folder properties as it already exists
            folder.updateProperties(props);
        }
        return folder;
    }
    
    // Find the parent folder given by cmis:parentId, either as a path or as an id
    private Folder findNodeParent(Session session, Map<String, Object> props) {
        // getNodeId may replace a map value of cmis:parentId with its extracted id string in
        // props. That way the later create or update call receives a plain string.
        if(hasParentId(props)){
            String parentId = getNodeId(props, PropertyIds.PARENT_ID);
            if (isNodeTypePath(parentId)){
                return findFolderByPath(session, parentId);
            }else{
                //use cmis:parentId as id and check it exists as folder
                return findFolderById(session, parentId);
            }
        }else{
            throw new ActivitiException("The required property cmis:parentId is missing ");
        }
    }
    
    /**
     * Resolution order: a non-empty cmis:objectId wins. Otherwise cmis:name is joined to the
     * parent folder's path and looked up. If neither is set, an ActivitiException is thrown.
     */
    private Folder findNodeFolder(Session session, Map<String, Object> props) {
        
        // if cmis:objectId is set, look the folder up by path or id
        if(hasNodeId(props)){
            String nodetId = getNodeId(props, PropertyIds.OBJECT_ID);
            if (isNodeTypePath(nodetId)){
                return findFolderByPath(session, nodetId);
            }else{
                //use cmis:objectId as id and check it exists as folder
                return findFolderById(session, nodetId);
            }
        }else{
            //if cmis:objectId is not set or is null, find the parent node and then check to see whether a folder exist with name of cmis:name
            if(hasNodeName(props)){
                Folder parentFolder = findNodeParent(session, props);
                // appendIfMissing avoids a double slash when the parent is the root. Example:
                // parent '/' and name 'Case1' give '/Case1'; parent '/Sites' gives '/Sites/Case1'.
                String absoluteFolderPath = StringUtils.appendIfMissing(parentFolder.getPath(), "/") + getNodeName(props);
                return findFolderByPath(session,absoluteFolderPath);
            }else{
                throw new ActivitiException("The required property cmis:objectId or cmis:name is missing");
            }
        }       
    }

    /**
     * Both this and findFolderByPath require CAN_CREATE_FOLDER on the folder found, including a
     * folder that is only going to be updated. A non-folder or a missing permission raises
     * CmisUnauthorizedException.
     */
    private Folder findFolderById(Session alfrescoSession, String id) {
        // Unlike the path variant, a missing object is not caught here, so
        // CmisObjectNotFoundException propagates to the caller.
        CmisObject cmisObject = alfrescoSession.getObject(id);
        Folder folder = null;
        if (cmisObject.getBaseTypeId() == BaseTypeId.CMIS_FOLDER){
            folder = (Folder) cmisObject;
            AllowableActions allowableActions = folder.getAllowableActions();
            if (!allowableActions.getAllowableActions().contains(Action.CAN_CREATE_FOLDER)) {
                throw new CmisUnauthorizedException("Current user does not have permission to create a sub-folder in "+ folder.getPath());
            }
        }else{
            throw new CmisUnauthorizedException("The id: "+id+" is not a folder"); 
        }
        return folder;
    }

    private Folder findFolderByPath(Session alfrescoSession, String path) {
        Folder folder = null;
        // Only the not-found case is caught, and it returns null, which createOrUpdateFolder
        // treats as "create it". The unauthorized exceptions thrown inside the try are not of that
        // type and still propagate.
        try {
            CmisObject cmisObject = alfrescoSession.getObjectByPath(path);
            if (cmisObject.getBaseTypeId() == BaseTypeId.CMIS_FOLDER){
                folder = (Folder) cmisObject;
                AllowableActions allowableActions = folder.getAllowableActions();
                if (!allowableActions.getAllowableActions().contains(Action.CAN_CREATE_FOLDER)) {
                    throw new CmisUnauthorizedException("Current user does not have permission to create a sub-folder in "+ folder.getPath());
                }
            }else{
                throw new CmisUnauthorizedException("The path: "+path+" is not a folder"); 
            }
        } catch (CmisObjectNotFoundException cmisObjectNotFoundException) {
            //return null as folder has not been found
            return folder;
        }
        return folder;
    }

    /**
     * Accepts either a plain String or a nested map of the form {path={id=...}}. Example:
     * {path={id=abc}} returns 'abc' and writes 'abc' back into props under the same key. Any other
     * value type fails the String cast; a map without 'path' fails on the inner lookup.
     */
    private String getNodeId(Map<String, Object> props, String propertyType){
        Object nodeObject = props.get(propertyType);
        if (nodeObject instanceof Map){
            Map nodeMap = (Map) props.get(propertyType);
            Map nodePath = (Map) nodeMap.get("path");
            String nodeId = (String) nodePath.get("id");
            props.put(propertyType, nodeId);
            return  nodeId;
        }else{
            return (String) nodeObject;
        }
    }
    
    
    /**
     * True only when the key is present, its value is non-null and its string form is non-empty.
     * Because toString is used, a map value (see getNodeId) counts as present.
     */
    private boolean hasNodeId(Map<String, Object> props){
        if(props.containsKey(PropertyIds.OBJECT_ID)
                && props.get(PropertyIds.OBJECT_ID)!=null
                && StringUtils.isNotEmpty(props.get(PropertyIds.OBJECT_ID).toString())){
            return true;
        }else{
            return false;
        }
    }
    
    /**
     * Same three-part check as hasNodeId, applied to cmis:name. findNodeFolder relies on it before
     * building a child path.
     */
    private boolean hasNodeName(Map<String, Object> props){
        if(props.containsKey(PropertyIds.NAME)
                && props.get(PropertyIds.NAME)!=null
                && StringUtils.isNotEmpty(props.get(PropertyIds.NAME).toString())){
            return true;
        }else{
            return false;
        }
    }
    
    /**
     * Casts directly, so a non-String cmis:name fails here. It is only called after hasNodeName
     * has passed.
     */
    private String getNodeName(Map<String, Object> props){
        return (String) props.get(PropertyIds.NAME);
    }
    
    /**
     * Same check for cmis:parentId. findNodeParent throws an ActivitiException when it is false.
     */
    private boolean hasParentId(Map<String, Object> props){
        if(props.containsKey(PropertyIds.PARENT_ID)
                && props.get(PropertyIds.PARENT_ID)!=null
                && StringUtils.isNotEmpty(props.get(PropertyIds.PARENT_ID).toString())){
            return true;
        }else{
            return false;
        }
    }
  
    /**
     * Any slash anywhere makes the value be treated as a repository path rather than an object id.
     * Example: '/Sites/a' goes to findFolderByPath, while 'abc' goes to findFolderById.
     */
    private boolean isNodeTypePath(String id){
        return id.contains("/");
    }

    // Extract the node type from 'type,P:aspect,...'. Accepted are cmis folder types
    // (e.g 'cmis:folder') and custom Alfresco folder types prefixed with 'F:'.
    private String getNodeType(String typeAndAspects) {
        // The marker strings are local because they only serve this validation.
        String cmisTypeMarker = "cmis:";
        String alfrescoFolderTypeMarker = "F:";
        String justTheType = typeAndAspects;
        // Spaces are removed only when an aspect marker is present. The greedy ',P:.*:.*' pattern
        // then cuts everything from the first ',P:' onward. Example: 'cmis:folder,
        // P:cm:versionable' becomes 'cmis:folderP:...', no, 'cmis:folder,P:cm:versionable', which
        // reduces to 'cmis:folder'.
        if (StringUtils.contains(typeAndAspects, ALFRESCO_ASPECT_MARKER)){
            //got nodeType and aspects, remove whitespace including the P:...
            justTheType = StringUtils.replacePattern(StringUtils.remove(typeAndAspects, ' '), ",P:.*:.*", "");
        }
        String contentType;
        // a custom alfresco type has two colons, contains F: and does not contain cmis:
        if (StringUtils.countMatches(justTheType, ":") ==2 
                && StringUtils.contains(justTheType, alfrescoFolderTypeMarker)
                && !StringUtils.contains(justTheType, cmisTypeMarker)){         
            contentType = justTheType;
        } else if (StringUtils.countMatches(justTheType, ":") ==1 
                && StringUtils.contains(justTheType, cmisTypeMarker)){ 
            contentType = justTheType;
        } else {
            throw new ActivitiException("Alfresco data model with incorrectly configured node type: "+typeAndAspects+
                       " (If not a cmis:folder type, then it need to be prefixed with "+alfrescoFolderTypeMarker+")");
        }
        
        // Runs after the shape check, so 'F:cm:folder', which passed as a custom type, is still
        // rejected here.
        if (StringUtils.contains(contentType, "cm:folder")){
            throw new ActivitiException("Alfresco data model with incorrectly configured node type: "+typeAndAspects+" (cm:folder is not a custom type, use cmis:folder instead)");
        }
        
        // 'cmis:document' satisfies the one-colon branch above. This check is what excludes it and
        // 'cm:content' as non-folder types.
        if (StringUtils.contains(contentType, "cm:content") || StringUtils.contains(contentType, "cmis:document")){
            throw new ActivitiException("Alfresco data model with incorrectly configured node type: "+typeAndAspects+" (cm:content, or cmis:document, is not a folder type, use cmis:folder instead)");
        }
        return contentType;
    }
    
    private List<String> getNodeAspects(String nodeAspects){
        List<String> tempList = new ArrayList<>();
        // Without any 'P:' marker the list stays empty, so leftover text with no aspect (for
        // example a lone comma) produces no aspects.
        if (StringUtils.contains(nodeAspects, ALFRESCO_ASPECT_MARKER)){
            // The regex trims spaces around each comma. Example: ', P:a:x, P:b:y' splits into ['',
            // 'P:a:x', 'P:b:y'].
            tempList = Arrays.asList(nodeAspects.split("\\s*,\\s*"));
        }
        
        List<String> nodeAspectList = new ArrayList<>();
        for (String item : tempList) {
            // Drops the empty piece left in front of the first comma once the node type has been
            // removed.
            if (StringUtils.isNotBlank(item)){
                nodeAspectList.add(item);
            }
        } 
        return nodeAspectList;
    }
    
    // Get an active session. If no user id is passed the current user is used;
    // an exception is thrown if there is no user logged on.
    // 
    // Once an alfresco session is created it will be saved in a static 
    // repoConnections MAP. If a session for a given username and repository already exist 
    // then this session is reused 
    private Session getSession(Long activitiUserId, Long alfrescoRepoServiceId) {
        
        // A null id means "current user": storeEntity may pass null, and getMappedValue always
        // does.
        if (activitiUserId == null) {
            activitiUserId = SecurityUtils.getCurrentUserId();
            if (activitiUserId == null) {
                throw new ActivitiException("Activiti user id is missing, cannot get repo credentials.");
            }
        }
        
        // Same Alfresco AlfrescoContext used to lookup the Alfresco service repo id and the user credentials 
        AlfrescoContext alfRepoContext = alfrescoContextOnPremBuilder.createOnPremiseContext(alfrescoRepoServiceId, activitiUserId);
        UserCredentials alfrescoUserCredentials = alfRepoContext.getUserCredentials();
        if (alfrescoUserCredentials == null) {
            throw new ActivitiException("Activiti user id ("+activitiUserId+") is missing credentials for Alfresco Repository with id ("+alfrescoRepoServiceId+")");
        }
        
        // The cache key uses the repository user name, not the workflow user id. Two workflow
        // users mapped to the same repository account therefore share one session.
        String connectionName = getConnectionName(alfrescoRepoServiceId, alfrescoUserCredentials);
        Session session = repoConnections.get(connectionName);
        // The lookup and the later put are separate map calls, so a new session is created only
        // when none is cached under this key.
        if (session == null) {
            logger.info("Not connected, creating new CMIS connection to Alfresco with the connection id ("+connectionName+")");
            SessionFactory sessionFactory = null;
            sessionFactory = SessionFactoryImpl.newInstance();
            Map<String, String> parameters = new HashMap<String, String>();
            
            //------------------------Alfresco connection:------------------------

            UserCredentials userCredentials = alfRepoContext.getUserCredentials();
            parameters.put(SessionParameter.USER, userCredentials.getUsername()); 
            parameters.put(SessionParameter.PASSWORD, userCredentials.getPassword());
            String repoUrl = alfRepoContext.getRepositoryBaseUrl();
            // Ensures exactly one slash before the AtomPub 1.1 service path is appended to the
            // base URL.
            if (!StringUtils.endsWith(repoUrl, "/")){
                repoUrl=repoUrl+"/";
            }
            repoUrl=repoUrl+"api/-default-/cmis/versions/1.1/atom";
            parameters.put(SessionParameter.ATOMPUB_URL, repoUrl);
            parameters.put(SessionParameter.BINDING_TYPE, BindingType.ATOMPUB.value());
            // These request compressed transfers and set the session's object cache time-to-live
            // to zero.
            parameters.put(SessionParameter.COMPRESSION, "true");
            parameters.put(SessionParameter.CACHE_TTL_OBJECTS, "0");

            //---------------------get a Alfresco repository object------------------------

            List<Repository> repositories = sessionFactory.getRepositories(parameters);
            Repository alfrescoRepository = null;              
            // Only the first repository returned is used. An empty or null list raises
            // CmisConnectionException, which getMappedValue turns into an empty JSON result.
            if ((repositories == null) || (repositories.size() <= 0)) {
                throw new CmisConnectionException("Could not connect to the Alfresco Server, no repository found!"); 
            }else{
                logger.info("Found ("+repositories.size()+") Alfresco repositories");
                alfrescoRepository = repositories.get(0);
                logger.info("Info about the first Alfresco repo "+
                            "[ID=" +alfrescoRepository.getId()+ "]"+
                            "[name=" +alfrescoRepository.getName()+ "]"+
                            "[CMIS ver supported="+alfrescoRepository.getCmisVersionSupported()+ "]");
            }

          //---------------------get a alfresco session from the repository object-------------------------

            session = alfrescoRepository.createSession();
            
            //---------------------cache session for future usage-------------------------
            repoConnections.put(connectionName, session);
        }else {
            logger.debug("Already connected to Alfresco with the connection id ("+connectionName+")");
        }
        
        return session;
    }
    
    // Get a unique connection name that based on the alfresco repo 
    // service id and the alfresco username
    private String getConnectionName(Long alfrescoRepoServiceId, UserCredentials alfrescoUserCredentials){
        // Example: user name 'user1' and service id 7 give 'user1-7'.
        return alfrescoUserCredentials.getUsername() + '-' + alfrescoRepoServiceId ;
    }

    // Returns the child object of parentFolder with the given name, or null if it does not exist
    private CmisObject getObject(Session session, Folder parentFolder, String objectName) {
        CmisObject object = null;
        try {
            String path2Object = parentFolder.getPath();
            if (!path2Object.endsWith("/"))
              path2Object = path2Object + "/";
            path2Object = path2Object + objectName;
            object = session.getObjectByPath(path2Object);
        }catch (CmisObjectNotFoundException cmisObjExc) {
            return object;
        }
        return object;
    }
    
    /**
     * A new formatter is built on each call because SimpleDateFormat holds mutable state and must
     * not be shared between threads.
     */
    private String date2String(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // The time zone is set to UTC so the literal 'Z' suffix in the pattern matches the actual
        // offset of the formatted value.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
    

}
