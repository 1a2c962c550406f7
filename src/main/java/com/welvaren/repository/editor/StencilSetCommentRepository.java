/*
 * Reads a stencil set's comments page by page and deletes all of them in one statement.
 */
package com.welvaren.repository.editor;

import com.welvaren.domain.editor.StencilSetComment;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface StencilSetCommentRepository extends JpaRepository<StencilSetComment, Long> {

    /**
     * The left join fetch loads each comment's user in the same query instead of one lazy load per
     * comment, and keeps comments that have no user. The Pageable limits the rows and can add an
     * order.
     */
    @Query("select c from StencilSetComment c left join fetch c.user where c.stencilSet.id = :stencilSetId")
    List<StencilSetComment> findByStencilSetIdIncludeUser(@Param("stencilSetId") Long stencilSetId, Pageable pageable);

    /**
     * Bulk delete bypasses cascades and the persistence context, and needs a transaction from the
     * caller.
     */
    @Modifying
    @Query("delete from StencilSetComment c where c.stencilSet.id = :stencilSetId")
    void deleteInBatchByStencilSetId(@Param("stencilSetId") Long stencilSetId);
}
