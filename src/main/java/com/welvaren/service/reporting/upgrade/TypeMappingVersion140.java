/*
 * Upgrades selected index types to mapping version 1.4.0 by adding not-analyzed string fields.
 * performUpgrade picks the fields by type name, addProperty puts each field definition into a
 * properties map, and updateMapping wraps that map with a _meta version marker and sends it as a
 * mapping upsert. Types other than the four named ones are left untouched.
 */
package com.welvaren.service.reporting.upgrade;

import com.welvaren.service.reporting.searchClient.SearchClient;
import com.welvaren.service.reporting.searchClient.SearchRequestOperations;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TypeMappingVersion140 extends AbstractTypeMappingVersion {

  private static final Logger logger = LoggerFactory.getLogger(TypeMappingVersion140.class);
  
  public static final String VERSION = "1.4.0";
  
  public String getVersionString() {
    return VERSION;
  }
  
  public void performUpgrade(SearchClient searchClient, String index, String type) {
    logger.info("Upgrading type mapping '" + type + "' to version " + getVersionString());
    
    // These three types gain only processDefinitionKey; the activity type below also gains
    // historicActivityEntityId.
    if ("process-instances".equals(type) || "completed-tasks".equals(type) || "variables".equals(type)) {
      
      Map<String, Object> properties = new HashMap<String, Object>();
      addProperty(properties, "processDefinitionKey", "string", true);
      updateMapping(searchClient, index, type, properties);
      
    } else if ("process-instance-activities".equals(type)) {
      
      Map<String, Object> properties = new HashMap<String, Object>();
      addProperty(properties, "processDefinitionKey", "string", true);
      addProperty(properties, "historicActivityEntityId", "string", true);
      updateMapping(searchClient, index, type, properties);
      
    }
  }
  
  /**
   * Produces entries of the form fieldName to {type: fieldType, index: not_analyzed}; a repeated
   * fieldName replaces the earlier definition.
   */
  protected void addProperty(Map<String, Object> properties, String fieldName, String fieldType, boolean notAnalyzed) {
    Map<String, Object> field = new HashMap<String, Object>();
    properties.put(fieldName, field);
    field.put("type", fieldType);
    if (notAnalyzed) {
      field.put("index", "not_analyzed");
    }
  }
  
  protected void updateMapping(SearchClient searchClient, String index, String type, Map<String, Object> properties) {
    
    Map<String, Object> source = new HashMap<String, Object>();
    source.put("properties", properties);
    
    Map<String, Object> meta = new HashMap<String, Object>();
    // The version goes under _meta, so the upserted mapping carries its own version string.
    source.put("_meta", meta);
    meta.put("_version", getVersionString());
    
    Boolean isMappingUpdated = searchClient.performRequest(index, type, source, SearchRequestOperations.UPSERT_MAPPING);
    // A false result only logs a warning; the method returns normally and the caller goes on to
    // any later versions.
    if (!isMappingUpdated) {
      logger.warn("Type mapping upgrade of type '" + type + "' to version " + getVersionString() + " is not acknowledged. This could leave the type mapping in an inconsistent state.");
    }
  }
  
}
