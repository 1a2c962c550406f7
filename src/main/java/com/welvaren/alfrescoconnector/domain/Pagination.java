package com.welvaren.alfrescoconnector.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The paging part of a repository REST list: how many items exist and how many were skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Pagination {

    protected int totalItems;
    protected int skipCount;

    public int getTotalItems() {
        return totalItems;
    }

    public void setTotalItems(int totalItems) {
        this.totalItems = totalItems;
    }

    public int getSkipCount() {
        return skipCount;
    }

    public void setSkipCount(int skipCount) {
        this.skipCount = skipCount;
    }
}
