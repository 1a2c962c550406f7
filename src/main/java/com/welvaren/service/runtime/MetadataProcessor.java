package com.welvaren.service.runtime;

import com.welvaren.domain.runtime.RelatedContent;
import com.welvaren.model.editor.form.MetaPropertyRepresentation;

import java.util.List;
import java.util.Map;

/**
 * Turns the metadata of a content item into process variable values, as described by the metadata
 * column definitions of an upload field.
 */
public abstract class MetadataProcessor {

    /**
     * Returns the values keyed by process variable name. userId is the user whose account is used
     * to read the metadata from the content's source.
     */
    public abstract Map<String, Object> execute(Long userId, RelatedContent content, List<MetaPropertyRepresentation> metaDataColumnDefinitions);

}
