package com.welvaren.service.runtime.integration.box.request;

/**
 * Holder naming the user, the search filter (null or empty lists the folder) and the parent folder
 * id (null for the root) of a Box file listing.
 */
public class GetFilesRequestRepresentation implements RequestRepresentation {

    protected Long userId;
    protected String filter;
    protected String parentId;

    public GetFilesRequestRepresentation(Long userId, String filter, String parentId) {
        this.userId = userId;
        this.filter = filter;
        this.parentId = parentId;
    }

    public Long getUserId() {
        return userId;
    }

    public String getFilter() {
        return filter;
    }

    public String getParentId() {
        return parentId;
    }
}
