/*
 * Publish step bean with three settings (target path, source string and content field), stored
 * with no checks. It extends StepDefinition directly rather than UserRelatedStepDefinition, and it
 * has no account field.
 */
package com.welvaren.model.editor.kickstart;

/**
 * Publishes process content to a Box folder.
 */
public class BoxPublishStepDefinition extends StepDefinition {

    protected TitledObject path;
    protected String source;
    protected NamedObject contentContainerField;

    public TitledObject getPath() {
        return path;
    }

    public void setPath(TitledObject path) {
        this.path = path;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public NamedObject getContentContainerField() {
        return contentContainerField;
    }

    public void setContentContainerField(NamedObject contentContainerField) {
        this.contentContainerField = contentContainerField;
    }

}
