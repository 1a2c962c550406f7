/*
 * Jackson binds the paged site list into SiteList; getAllSites reads each page's entries and
 * pagination to decide whether to fetch more, and appends later pages' entries to the first page's
 * list.
 */
package com.welvaren.alfrescoconnector.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * The repository's REST site list: {"list": {"pagination": {..}, "entries": [..]}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SiteResultList {

    protected SiteList list;

    public SiteList getList() {
        return list;
    }

    public void setList(SiteList list) {
        this.list = list;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SiteList {

        /**
         * Starts empty and mutable, so a page without entries counts as size 0 and later pages can
         * be appended with addAll.
         */
        protected List<SiteEntry> entries = new ArrayList<SiteEntry>();
        protected Pagination pagination;

        public List<SiteEntry> getEntries() {
            return entries;
        }

        public void setEntries(List<SiteEntry> entries) {
            this.entries = entries;
        }

        public Pagination getPagination() {
            return pagination;
        }

        public void setPagination(Pagination pagination) {
            this.pagination = pagination;
        }
    }
}
