/*
 * Two lookups over model collections: the first extension element stored under a name, and the
 * first field extension whose name matches. Both return null when nothing matches.
 */
package com.welvaren.runtime.activiti.bean.userlookup;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.bpmn.model.FieldExtension;
import org.springframework.stereotype.Component;

@Component
public class ExtensionFinder {

    public ExtensionElement findSingleExtensionElement(String extensionName, Map<String, List<ExtensionElement>> extensionElements) {
        List<ExtensionElement> extensionElementList = extensionElements.get(extensionName);

        // Only the first element is used, and later ones with the same name are ignored. A missing
        // or empty list yields null. The map itself must not be null.
        return extensionElementList != null && !extensionElementList.isEmpty() ? extensionElementList.get(0) : null;
    }

    public FieldExtension findFieldExtension(String fieldName, List<FieldExtension> fieldExtensions) {
        for (FieldExtension fieldExtension : fieldExtensions) {
            // Objects.equals is null-safe, so a null fieldName matches a field whose name is null.
            // The list itself must be non-null to iterate.
            if (Objects.equals(fieldName, fieldExtension.getFieldName())) {
                return fieldExtension;
            }
        }
        return null;
    }
}
