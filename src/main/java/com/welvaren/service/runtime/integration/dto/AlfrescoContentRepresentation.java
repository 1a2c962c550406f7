/*
 * Copies a repository item's id, name and folder flag into a client representation, and for a
 * document also maps its mime type through SimpleContentTypeMapper to a simple type.
 */
package com.welvaren.service.runtime.integration.dto;

import com.welvaren.alfrescoconnector.domain.AlfrescoContent;
import com.welvaren.model.common.AbstractRepresentation;
import com.welvaren.model.component.SimpleContentTypeMapper;

/**
 * A document or folder of a repository listing, with the simple content type of a document.
 */
public class AlfrescoContentRepresentation extends AbstractRepresentation {

    protected String id;
    protected String title;
    protected boolean folder;
    protected String simpleType;

    public AlfrescoContentRepresentation(AlfrescoContent content, SimpleContentTypeMapper simpleContentTypeMapper) {
        this.id = content.getId();
        // The title is the item's name.
        this.title = content.getName();
        this.folder = content.isFolder();
        // The mapper is asked only about documents, so folders never reach it.
        if (!content.isFolder()) {
            this.simpleType = simpleContentTypeMapper.getSimpleType(content.getMimeType());
        }
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isFolder() {
        return folder;
    }

    /**
     * Null for folders.
     */
    public String getSimpleType() {
        return simpleType;
    }
}
