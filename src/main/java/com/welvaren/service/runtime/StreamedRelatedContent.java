package com.welvaren.service.runtime;

import com.welvaren.domain.runtime.RelatedContent;

import java.io.InputStream;

/**
 * A related content item together with an opened stream on its content. The stream may be null
 * when no content can be read; whoever receives it closes it.
 */
public class StreamedRelatedContent {

    protected RelatedContent relatedContent;
    protected InputStream contentStream;

    public RelatedContent getRelatedContent() {
        return relatedContent;
    }

    public void setRelatedContent(RelatedContent relatedContent) {
        this.relatedContent = relatedContent;
    }

    public InputStream getContentStream() {
        return contentStream;
    }

    public void setContentStream(InputStream contentStream) {
        this.contentStream = contentStream;
    }

}
