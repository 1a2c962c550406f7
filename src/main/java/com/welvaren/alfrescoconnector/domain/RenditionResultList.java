/*
 * Jackson binds the rendition list JSON into these nested holders, and unknown fields are ignored
 * at every level, so fields the repository adds do not break parsing. Callers go list, then
 * entries, then entry to reach each rendition's id, status and content mime type.
 */
package com.welvaren.alfrescoconnector.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * The repository's REST rendition list of a node: {"list": {"pagination": {..}, "entries":
 * [{"entry": {"id": "doclib", "status": "CREATED", "content": {"mimeType": ..}}}, ..]}}. A
 * rendition with status "NOT_CREATED" can be made but does not exist yet.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RenditionResultList {

    /**
     * Null when the JSON has no "list" member, so callers must check it before reading entries.
     */
    protected RenditionList list;

    public RenditionList getList() {
        return list;
    }

    public void setList(RenditionList list) {
        this.list = list;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RenditionList {

        /**
         * Starts as an empty list, so a response without "entries" reads as no renditions instead
         * of null; Jackson's setter replaces it when the key is present.
         */
        protected List<RenditionEntry> entries = new ArrayList<RenditionEntry>();
        /**
         * Null when the response carries no pagination block.
         */
        protected Pagination pagination;

        public List<RenditionEntry> getEntries() {
            return entries;
        }

        public void setEntries(List<RenditionEntry> entries) {
            this.entries = entries;
        }

        public Pagination getPagination() {
            return pagination;
        }

        public void setPagination(Pagination pagination) {
            this.pagination = pagination;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RenditionEntry {

        protected Rendition entry;

        public Rendition getEntry() {
            return entry;
        }

        public void setEntry(Rendition entry) {
            this.entry = entry;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Rendition {

        protected String id;
        protected String status;
        /**
         * Only the mime type of the rendition content is bound; any other content fields are
         * dropped.
         */
        protected RenditionContent content;

        /**
         * The rendition type, for example "doclib", "imgpreview" or "pdf".
         */
        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        /**
         * "CREATED" or "NOT_CREATED".
         */
        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public RenditionContent getContent() {
            return content;
        }

        public void setContent(RenditionContent content) {
            this.content = content;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RenditionContent {

        protected String mimeType;

        public String getMimeType() {
            return mimeType;
        }

        public void setMimeType(String mimeType) {
            this.mimeType = mimeType;
        }
    }
}
