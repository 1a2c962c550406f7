package com.welvaren.repository.runtime;

import com.welvaren.domain.runtime.RelatedContent;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface RelatedContentRepository extends JpaRepository<RelatedContent, Long> {

    Page<RelatedContent> findByProcessInstanceIdAndField(String processInstanceId, String field, Pageable pageable);

    Page<RelatedContent> findByProcessInstanceIdAndFieldIsNotNull(String processInstanceId, Pageable pageable);

    /**
     * Total size in bytes of the content the user created that is held in the content storage;
     * null when there is none.
     */
    @Query("select sum(rc.contentSize) from RelatedContent rc where rc.createdBy.id = :userId and rc.contentStoreId is not null")
    Long sumStoredContentSizeByCreatedById(@Param("userId") Long userId);

}
