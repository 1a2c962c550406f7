/*
 * Converts between plain string maps and Google Drive Property lists, marking every created
 * property PUBLIC.
 */
package com.welvaren.service.runtime.integration.googledrive;

import com.google.api.services.drive.model.Property;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleDriveUtils {
  
  public static List<Property> createPropertyList(Map<String, String> extraProperties) {
    // A null map gives null rather than an empty list; the list order follows the map's key
    // iteration.
    List<Property> properties = null;
    
    if (extraProperties != null) {
      properties = new ArrayList<Property>();
      for (String propKey : extraProperties.keySet()) {
        String propValue = extraProperties.get(propKey);
        Property property = new Property();
        property.setKey(propKey);
        property.setValue(propValue);
        property.setVisibility("PUBLIC");
        properties.add(property);
      }
    }
    return properties;
  }
  
  public static Map<String, Object> fromPropertyList(List<Property> items) {
    Map<String, Object> map = new HashMap<String, Object>();
    
    // A null list throws NullPointerException here; a repeated key keeps its last value.
    for (Property property : items) {
      map.put(property.getKey(), property.getValue());
    }
    
    return map;
  }

}
