package com.welvaren.model.editor.kickstart;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A place in a content repository (site, folder path) by id and display title.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TitledObject {

    protected String id;
    protected String title;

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
