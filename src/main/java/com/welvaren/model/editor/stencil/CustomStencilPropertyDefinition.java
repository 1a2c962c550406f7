/*
 * Plain bean of three settings for a stencil property: whether it is custom, whether it is written
 * into the XML, and the XML name to use.
 */
package com.welvaren.model.editor.stencil;

public class CustomStencilPropertyDefinition {

    /**
     * Both flags are primitives and default to false.
     */
    private boolean customProperty;

    private boolean includeInXML;

    private String xmlPropertyName;

    public boolean isCustomProperty() {
        return customProperty;
    }

    public void setCustomProperty(boolean customProperty) {
        this.customProperty = customProperty;
    }

    public boolean isIncludeInXML() {
        return includeInXML;
    }

    public void setIncludeInXML(boolean includeInXML) {
        this.includeInXML = includeInXML;
    }

    public String getXmlPropertyName() {
        return xmlPropertyName;
    }

    public void setXmlPropertyName(String xmlPropertyName) {
        this.xmlPropertyName = xmlPropertyName;
    }

}
