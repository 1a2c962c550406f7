package com.welvaren.editor.json.custom;

/** A stencil property that goes into the BPMN XML as a field named xmlPropertyName. */
public class CustomStencilProperty {

    private String id;

    private String type;

    private String xmlPropertyName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getXmlPropertyName() {
        return xmlPropertyName;
    }

    public void setXmlPropertyName(String xmlPropertyName) {
        this.xmlPropertyName = xmlPropertyName;
    }

}
