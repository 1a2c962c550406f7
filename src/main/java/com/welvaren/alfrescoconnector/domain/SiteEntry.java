package com.welvaren.alfrescoconnector.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One element of the repository's REST site list ({"entry": {"id": .., "title": ..}}).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SiteEntry {

    protected Site entry;

    public Site getEntry() {
        return entry;
    }

    public void setEntry(Site entry) {
        this.entry = entry;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Site {

        protected String id;
        protected String title;

        /**
         * The site's short name, which is also its folder name under the sites folder.
         */
        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }
}
