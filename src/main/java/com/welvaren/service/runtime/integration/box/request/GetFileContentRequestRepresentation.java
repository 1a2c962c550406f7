/*
 * Mutable request holder for reading one Box file's content: a user id, the file's source id and a
 * RelatedContent. The constructor sets all three together and the setters can replace each one.
 */
package com.welvaren.service.runtime.integration.box.request;

import com.welvaren.domain.runtime.RelatedContent;

public class GetFileContentRequestRepresentation implements RequestRepresentation {

    protected Long userId;
    protected String sourceId;
    protected RelatedContent relatedContent;

    public GetFileContentRequestRepresentation(Long userId, String sourceId, RelatedContent relatedContent) {
        this.userId = userId;
        this.sourceId = sourceId;
        this.relatedContent = relatedContent;
    }


    public Long getUserId() {
        return userId;
    }

    public String getSourceId() {
        return sourceId;
    }

    public RelatedContent getRelatedContent() {
        return relatedContent;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public void setRelatedContent(RelatedContent relatedContent) {
        this.relatedContent = relatedContent;
    }

}
