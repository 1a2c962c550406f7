package com.welvaren.editor.json.converter;

import org.activiti.bpmn.model.ExtensionElement;

/**
 * The served converter's JSON helpers (getProperty, validateIfNodeIsTextual, ...) plus the
 * extension elements this server writes in its own modeler namespace.
 */
public class BpmnJsonConverterUtil extends org.activiti.editor.language.json.converter.BpmnJsonConverterUtil {

    public static final String MODELER_NAMESPACE = "http://welvaren.com/modeler";

    public static final String MODELER_PREFIX = "modeler";

    /** An empty element, to which child elements are added. */
    public static ExtensionElement createModelerNodeExtensionElement(String name) {
        ExtensionElement extensionElement = new ExtensionElement();
        extensionElement.setNamespace(MODELER_NAMESPACE);
        extensionElement.setNamespacePrefix(MODELER_PREFIX);
        extensionElement.setName(name);
        return extensionElement;
    }

    /** An element holding a text, in the modeler namespace with the given prefix. */
    public static ExtensionElement createModelerTextExtensionElement(String prefix, String name, String text) {
        ExtensionElement extensionElement = createModelerNodeExtensionElement(name);
        extensionElement.setNamespacePrefix(prefix);
        extensionElement.setElementText(text);
        return extensionElement;
    }
}
