/*
 * Holds the settings of a Google Drive publishing step as a plain bean, read and written through
 * its getters and setters with no checks or defaults. It names an account, a target place as a
 * TitledObject, the source of the content, and optional folder creation given either as a literal
 * name or as a field reference. Nothing here chooses between those two when both are set.
 */
package com.welvaren.model.editor.kickstart;

import com.welvaren.model.editor.form.MetaPropertyRepresentation;

import java.util.List;

/**
 * Publishes process content to a Google Drive folder.
 */
public class GoogleDrivePublishStepDefinition extends UserRelatedStepDefinition {

    protected NamedObject account;
    protected TitledObject path;
    protected String source;
    /**
     * Kept as a NamedObject, so only the field's id and name are stored, not the field's
     * definition.
     */
    protected NamedObject contentContainerField;
    protected String createFolderName;
    protected NamedObject createFolderField;
    /**
     * Null when unset; the setter stores the list it is given, so later changes made by the caller
     * show through the getter.
     */
    protected List<MetaPropertyRepresentation> metaDataColumnDefinitions;

    public NamedObject getAccount() {
        return account;
    }

    public void setAccount(NamedObject account) {
        this.account = account;
    }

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

    public String getCreateFolderName() {
        return createFolderName;
    }

    public void setCreateFolderName(String createFolderName) {
        this.createFolderName = createFolderName;
    }

    public NamedObject getCreateFolderField() {
        return createFolderField;
    }

    public void setCreateFolderField(NamedObject createFolderField) {
        this.createFolderField = createFolderField;
    }

    public List<MetaPropertyRepresentation> getMetaDataColumnDefinitions() {
        return metaDataColumnDefinitions;
    }

    public void setMetaDataColumnDefinitions(List<MetaPropertyRepresentation> metaDataColumnDefinitions) {
        this.metaDataColumnDefinitions = metaDataColumnDefinitions;
    }

}
