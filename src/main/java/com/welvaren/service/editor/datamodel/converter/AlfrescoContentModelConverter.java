/*
 * Translates content-model property names such as cm:name into CMIS property names, using a fixed
 * seven-entry table built in the constructor. Names not in the table pass through unchanged.
 */
package com.welvaren.service.editor.datamodel.converter;

import java.util.HashMap;
import java.util.Map;

public class AlfrescoContentModelConverter {

    private Map<String, String> contentModelToCmisMap = new HashMap<>();

    public AlfrescoContentModelConverter() {
        contentModelToCmisMap = getContentModelToCmisMap();
    }

    /**
     * Example: cm:modified becomes cmis:lastModificationDate, while cm:title has no entry and is
     * returned as given; a null name comes back as null.
     */
    public String convertPropertyToCMIS(String propertyName) {
        if (isExistProperty(propertyName)) {
            return contentModelToCmisMap.get(propertyName);
        }
        return propertyName;
    }

    public boolean isExistProperty(String propertyName) {
        // A name counts as known only when it maps to a non-null value. HashMap accepts a null
        // key, so a null name simply gives false.
        if (contentModelToCmisMap != null && contentModelToCmisMap.get(propertyName) != null) {
            return true;
        }

        return false;
    }

    /**
     * Mapping map for respective property from alfresco Content Model to CMIS.
     *
     * @return Map<String, String>
     */
    private Map<String, String> getContentModelToCmisMap() {
        Map<String, String> contentModelToCmisMap = new HashMap<>();
        contentModelToCmisMap.put("cm:name", "cmis:name");
        contentModelToCmisMap.put("cm:modifier", "cmis:lastModifiedBy");
        contentModelToCmisMap.put("cm:modified", "cmis:lastModificationDate");
        contentModelToCmisMap.put("cm:parentId", "cmis:parentId");
        contentModelToCmisMap.put("sys:node-uuid", "cmis:objectId");
        contentModelToCmisMap.put("cm:creator", "cmis:createdBy");
        contentModelToCmisMap.put("cm:created", "cmis:creationDate");
        return contentModelToCmisMap;
    }
}
