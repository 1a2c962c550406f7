/*
 * Finds one user's favorite mark on a stencil set and removes every favorite of a set in bulk.
 */
package com.welvaren.repository.editor;

import com.welvaren.domain.editor.StencilSetFavorite;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface StencilSetFavoriteRepository extends JpaRepository<StencilSetFavorite, Long> {

    /**
     * Single-entity result: no match gives null, and more than one match makes the call fail
     * instead of picking one.
     */
    StencilSetFavorite findByStencilSetIdAndUserId(Long stencilSetId, Long userId);

    @Modifying
    @Query("delete from StencilSetFavorite f where f.stencilSet.id = :stencilSetId")
    void deleteInBatchByStencilSetId(@Param("stencilSetId") Long stencilSetId);
}
