package com.welvaren.alfrescoconnector.domain;

/**
 * One item of a repository folder listing: a document or a folder.
 */
public class AlfrescoContent {

    protected String id;
    protected String name;
    protected boolean folder;
    protected String mimeType;

    public AlfrescoContent(String id, String name, boolean folder, String mimeType) {
        this.id = id;
        this.name = name;
        this.folder = folder;
        this.mimeType = mimeType;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isFolder() {
        return folder;
    }

    /**
     * Null for folders.
     */
    public String getMimeType() {
        return mimeType;
    }
}
