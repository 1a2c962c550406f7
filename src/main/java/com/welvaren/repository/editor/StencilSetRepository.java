/*
 * Pages through stencil sets by owner's tenant, owner, type or share, and lists a user's favorites
 * together with the permission of the share each came through. Each finder that takes a filter
 * mirrors one without it. The Pageable decides both the page and any order, as none of these
 * queries sets one.
 */
package com.welvaren.repository.editor;

import com.welvaren.domain.editor.StencilSet;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/** Filters are LIKE patterns ("%text%"), matched case-insensitively against the name. */
public interface StencilSetRepository extends JpaRepository<StencilSet, Long> {

    /**
     * The tenant is the owning user's tenant, reached through an inner join on s.user, so sets
     * without a user never appear.
     */
    @Query("select s from StencilSet s where s.user.tenantId = :tenantId")
    List<StencilSet> findByTenantId(@Param("tenantId") Long tenantId, Pageable pageable);

    @Query("select s from StencilSet s where s.user.tenantId = :tenantId and lower(s.name) like lower(:filter)")
    List<StencilSet> findStencilsByTenantId(@Param("tenantId") Long tenantId, @Param("filter") String filter, Pageable pageable);

    /**
     * Derived query on the owning user's id.
     */
    List<StencilSet> findByUserId(Long userId, Pageable pageable);

    List<StencilSet> findByUserIdAndStencilType(Long userId, Integer stencilType, Pageable pageable);

    @Query("select s from StencilSet s where s.user.id = :userId and lower(s.name) like lower(:filter)")
    List<StencilSet> findStencilsByUserId(@Param("userId") Long userId, @Param("filter") String filter, Pageable pageable);

    /**
     * The subquery turns the user's share records into set ids. A set the user shared several
     * times therefore still comes back once.
     */
    @Query("select s from StencilSet s where s.id in (select si.stencilSet.id from StencilSetShareInfo si where si.sharedBy.id = :userId)")
    List<StencilSet> findStencilSetsSharedBy(@Param("userId") Long userId, Pageable pageable);

    @Query("select s from StencilSet s where s.id in (select si.stencilSet.id from StencilSetShareInfo si where si.sharedBy.id = :userId) "
            + "and lower(s.name) like lower(:filter)")
    List<StencilSet> findStencilSetsSharedBy(@Param("userId") Long userId, @Param("filter") String filter, Pageable pageable);

    /** Rows of [StencilSetFavorite, SharePermission of the favorite's share or null]. */
    @Query("select f, si.permission from StencilSetFavorite f left join f.shareInfo si where f.user.id = :userId")
    List<Object[]> findStencilSetFavorites(@Param("userId") Long userId, Pageable pageable);

    /**
     * f.stencilSet.name is an implicit inner join. The share info stays a left join, so favorites
     * that did not come through a share keep an empty second element.
     */
    @Query("select f, si.permission from StencilSetFavorite f left join f.shareInfo si where f.user.id = :userId "
            + "and lower(f.stencilSet.name) like lower(:filter)")
    List<Object[]> findStencilSetFavorites(@Param("userId") Long userId, @Param("filter") String filter, Pageable pageable);
}
