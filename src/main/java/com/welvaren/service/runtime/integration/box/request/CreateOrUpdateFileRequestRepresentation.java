/*
 * Mutable request holder for writing Box documents: a user id, a parent folder id, the documents
 * and a destination folder name. The constructor sets all four and the setters can replace each
 * one. The fields are protected, so subclasses can read them directly.
 */
package com.welvaren.service.runtime.integration.box.request;

import com.welvaren.boxconnector.domain.BoxDocument;

import java.util.List;

public class CreateOrUpdateFileRequestRepresentation implements RequestRepresentation {

    protected Long userId;
    protected String parentId;
    /**
     * Holds the caller's list itself rather than a copy, so later changes to that list show
     * through getDocuments.
     */
    protected List<BoxDocument> documents;
    protected String destinationFolderName;

    public CreateOrUpdateFileRequestRepresentation(Long userId, String parentId, List<BoxDocument> documents, String destinationFolderName) {
        this.userId = userId;
        this.parentId = parentId;
        this.documents = documents;
        this.destinationFolderName = destinationFolderName;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public List<BoxDocument> getDocuments() {
        return documents;
    }

    public void setDocuments(List<BoxDocument> documents) {
        this.documents = documents;
    }

    public String getDestinationFolderName() {
        return destinationFolderName;
    }

    public void setDestinationFolderName(String destinationFolderName) {
        this.destinationFolderName = destinationFolderName;
    }

}
