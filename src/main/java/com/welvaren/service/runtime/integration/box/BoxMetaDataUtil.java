/*
 * Maps between a flat string map and a Box file's standard info plus its free-form metadata. Keys
 * in DEFAULT_METADATA refer to standard file fields: on write only fileName and description are
 * applied to the file info, and the rest are ignored. Any other key becomes a metadata attribute.
 * readMetaData() goes the other way, merging the metadata attributes with the standard fields into
 * one map.
 */
package com.welvaren.service.runtime.integration.box;

import com.box.sdk.BoxAPIException;
import com.box.sdk.BoxFile;
import com.box.sdk.BoxUser;
import com.box.sdk.Metadata;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BoxMetaDataUtil {
  private static final Logger logger = LoggerFactory.getLogger(BoxMetaDataUtil.class);

  public static final String METADATA_FILENAME = "fileName";
  public static final String METADATA_DESCRIPTION = "description";
  
  public static final String METADATA_EXTENSION = "fileExtension";
  public static final String METADATA_VERSION_NUMBER = "versionNumber";

  public static final String METADATA_CONTENT_CREATED_AT = "contentCreatedAt";
  public static final String METADATA_CONTENT_MODIFIED_AT = "contentModifiedAt";
  
  public static final String METADATA_CREATED_AT = "createdAt";
  public static final String METADATA_CREATED_BY = "createdBy";
  public static final String METADATA_MODIFIED_BY = "modifiedBy";  
  public static final String METADATA_OWNED_BY = "ownedBy";

  public static final String METADATA_FILE_SIZE = "fileSize";

  /**
   * Holds the keys that are treated as standard file fields instead of metadata attributes;
   * lookups against it are case-sensitive.
   */
  protected static Set<String> DEFAULT_METADATA = new HashSet<String>();
  
  static {
    DEFAULT_METADATA.add(METADATA_FILENAME);
    DEFAULT_METADATA.add(METADATA_DESCRIPTION);
    
    DEFAULT_METADATA.add(METADATA_EXTENSION);
    DEFAULT_METADATA.add(METADATA_VERSION_NUMBER);
    
    DEFAULT_METADATA.add(METADATA_CONTENT_CREATED_AT);
    DEFAULT_METADATA.add(METADATA_CONTENT_MODIFIED_AT);
    
    DEFAULT_METADATA.add(METADATA_CREATED_AT);
    DEFAULT_METADATA.add(METADATA_CREATED_BY);
    DEFAULT_METADATA.add(METADATA_MODIFIED_BY);
    DEFAULT_METADATA.add(METADATA_OWNED_BY);
    DEFAULT_METADATA.add(METADATA_FILE_SIZE);
  }
  
  public static void createOrUpdateMetaData(BoxFile file, Map<String, String> metaDataProps) {
    BoxFile.Info info = file.getInfo();
    Metadata metaData = null;
    boolean isNew = false;
    try{
      // A 404 here means the file has no metadata yet, so an empty Metadata is started and later
      // created rather than updated; any other error is rethrown.
      metaData = file.getMetadata();
    }catch(BoxAPIException ex){
      if(ex.getResponseCode()==404){
        metaData = new Metadata();
        isNew = true;
      }
      else{
        throw ex;
      }
    }
    
    Boolean metadataChanged = populateMetaData(info, metaData, metaDataProps);
      
    // File info is only sent back when populateMetaData queued a change, e.g. a new name or
    // description.
    if (info != null && info.getPendingChanges() != null) {
      file.updateInfo(info);
    }
    // Metadata is written only when at least one non-default key was supplied, so a map holding
    // only fileName or description touches no metadata.
    if(metadataChanged){
      if (isNew) {
        file.createMetadata(metaData);
      } else {
        file.updateMetadata(metaData);
      }
    }
  }
  
  private static Boolean populateMetaData(BoxFile.Info info, Metadata metaData, Map<String, String> metaDataProps) {
    Boolean metadataChanged = false;
    // metadataChanged turns true for any non-default key, even when its new value equals the
    // stored one.
    for (String attributeName : metaDataProps.keySet()) {
      String metaDataValue = metaDataProps.get(attributeName);
      if (DEFAULT_METADATA.contains(attributeName)) {
        if (METADATA_FILENAME.equalsIgnoreCase(attributeName)) {
          info.setName(metaDataValue);
        }
        if (METADATA_DESCRIPTION.equalsIgnoreCase(attributeName)) {
          info.setDescription(metaDataValue);
        }
      } else {
        metadataChanged = true;
        // Attributes are addressed as JSON paths, e.g. key "project" becomes "/project"; an
        // existing value is replaced and a missing one is added, as the metadata operations
        // expect.
        String pathToAttr = "/" + attributeName;
        String existentValue = metaData.get(pathToAttr);
        if (existentValue == null) {
          metaData.add(pathToAttr, metaDataValue);
        } else {
          metaData.replace(pathToAttr, metaDataValue);
        }
      }
    }
    return metadataChanged;
  }
  
  /**
   * Returns an empty map when the file has no info; a BoxAPIException from getMetadata() is not
   * caught here and reaches the caller.
   */
  public static Map<String, Object> readMetaData(BoxFile file) {
        
    ObjectMapper objectMapper = new ObjectMapper();
    Map<String, Object> properties = new HashMap<String, Object>();
    
    BoxFile.Info fileInfo = file.getInfo();
    if(fileInfo != null){
      String documentName = fileInfo.getName();
      String documentDescription = fileInfo.getDescription();
      String documentExtension = fileInfo.getExtension();
      String documentVersionNumber = fileInfo.getVersionNumber();
      Date documentContentCreatedAt = fileInfo.getContentCreatedAt();
      Date documentContentModifiedAt = fileInfo.getContentModifiedAt();
      Date documentCreatedAt = fileInfo.getCreatedAt();
      java.lang.Long documentSize = fileInfo.getSize();
      
      BoxUser.Info createdBy = fileInfo.getCreatedBy();
      String documentCreatedBy = null;
      if(createdBy != null){
        documentCreatedBy = createdBy.getName();
      }
            
      BoxUser.Info modifiedBy = fileInfo.getModifiedBy();
      String documentModifiedBy = null;
      if(modifiedBy != null){
        documentModifiedBy = modifiedBy.getName();
      }
      
      BoxUser.Info ownedBy = fileInfo.getOwnedBy();
      String documentOwnedBy = null;
      if(ownedBy != null){
        documentOwnedBy = ownedBy.getName();
      }
      
      Metadata documentMetaData = file.getMetadata();
      String metaDataString = documentMetaData.toString();
      
      try{
        JsonNode metaDataNode = objectMapper.readTree(metaDataString);
        Iterator<Map.Entry<String,JsonNode>> propsArr = metaDataNode.fields();
        while(propsArr.hasNext()){
          Map.Entry<String,JsonNode> next = propsArr.next();
          // textValue() gives null for JSON values that are not text, so such attributes appear in
          // the map with a null value.
          properties.put(next.getKey(), next.getValue().textValue());
        }
      }catch(IOException e){
        // parsing errors are logged; the standard file properties below are still returned
        logger.error("Error parsing metadata json", e);
      }
      
      // The standard fields are put after the metadata attributes, so they overwrite any metadata
      // attribute with the same key.
      properties.put(METADATA_FILENAME, documentName);
      properties.put(METADATA_DESCRIPTION, documentDescription);
      
      properties.put(METADATA_EXTENSION, documentExtension);
      properties.put(METADATA_VERSION_NUMBER, documentVersionNumber);
      properties.put(METADATA_CONTENT_CREATED_AT, documentContentCreatedAt);
      properties.put(METADATA_CONTENT_MODIFIED_AT, documentContentModifiedAt);
      properties.put(METADATA_CREATED_AT, documentCreatedAt);
      properties.put(METADATA_CREATED_BY, documentCreatedBy);
      properties.put(METADATA_MODIFIED_BY, documentModifiedBy);
      properties.put(METADATA_OWNED_BY, documentOwnedBy);
      properties.put(METADATA_FILE_SIZE, documentSize);
      
    }
    return properties;
  }
  
}
