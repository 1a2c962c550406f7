/*
 * Spring Data JPA lookups of content renditions by content id: either all of a content item's
 * renditions or the single rendition of one type.
 */
package com.welvaren.repository.runtime;

import com.welvaren.domain.runtime.ContentRendition;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ContentRenditionRepository extends JpaRepository<ContentRendition, Long> {

    /**
     * Returns null when the content has no rendition of that type.
     */
    ContentRendition findByContentIdAndRenditionType(Long contentId, String renditionType);

    List<ContentRendition> findByContentId(Long contentId);

}
