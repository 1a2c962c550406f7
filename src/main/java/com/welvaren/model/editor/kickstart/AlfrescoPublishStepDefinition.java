/*
 * Step bean describing where content goes in the content repository and what it becomes there:
 * account and network, site and path as titled objects, the source and the field holding the
 * content, folder-creation settings, and the document type, aspects and metadata mappings to
 * apply. Every setting is a plain field with a getter and setter and no checks, so any may be
 * null. Lists are stored and returned by reference, so changes made through a getter show in this
 * object.
 */
package com.welvaren.model.editor.kickstart;

import com.welvaren.model.editor.form.DocumentAspectRepresentation;
import com.welvaren.model.editor.form.MetaPropertyRepresentation;

import java.util.List;

/**
 * Publishes process content to a site and path of the content repository.
 */
public class AlfrescoPublishStepDefinition extends UserRelatedStepDefinition {

    protected NamedObject account;
    protected String network;
    protected TitledObject site;
    protected TitledObject path;
    /**
     * Free string; nothing here limits its values or ties it to contentContainerField.
     */
    protected String source;
    protected NamedObject contentContainerField;
    /**
     * A folder name and a folder field are both kept; this class neither chooses between them nor
     * requires either one.
     */
    protected String createFolderName;
    protected NamedObject createFolderField;
    /**
     * Document type is a plain string, while aspects and property mappings are lists; none of them
     * is checked against the others here.
     */
    protected String documentType;
    protected List<DocumentAspectRepresentation> documentAspects;
    /**
     * The same mapping type the metadata steps use, so each entry links one file property to a
     * form field or a process variable.
     */
    protected List<MetaPropertyRepresentation> metaDataColumnDefinitions;

    public NamedObject getAccount() {
        return account;
    }

    public void setAccount(NamedObject account) {
        this.account = account;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public TitledObject getSite() {
        return site;
    }

    public void setSite(TitledObject site) {
        this.site = site;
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

    public String getDocumentType() {
        return documentType;
    }

    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }

    public List<DocumentAspectRepresentation> getDocumentAspects() {
        return documentAspects;
    }

    public void setDocumentAspects(List<DocumentAspectRepresentation> documentAspects) {
        this.documentAspects = documentAspects;
    }

    public List<MetaPropertyRepresentation> getMetaDataColumnDefinitions() {
        return metaDataColumnDefinitions;
    }

    public void setMetaDataColumnDefinitions(List<MetaPropertyRepresentation> metaDataColumnDefinitions) {
        this.metaDataColumnDefinitions = metaDataColumnDefinitions;
    }

}
