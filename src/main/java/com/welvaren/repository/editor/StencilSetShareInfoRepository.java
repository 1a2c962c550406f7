/*
 * Finds the share records of stencil sets: per set, per receiving user, or per user together with
 * the user's groups. Results can be narrowed by name filter or stencil type, and a set's shares
 * can be deleted in bulk. The group variants match shares given to the user directly or to any
 * listed group. They return one row per share record, so a set can appear more than once.
 */
package com.welvaren.repository.editor;

import com.welvaren.domain.editor.StencilSetShareInfo;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/** Filters are LIKE patterns matched case-insensitively against the stencil set name. */
public interface StencilSetShareInfoRepository extends JpaRepository<StencilSetShareInfo, Long> {

    /**
     * The share id must belong to the given set, so an id from another set gives null.
     */
    StencilSetShareInfo findByStencilSetIdAndId(Long stencilSetId, Long id);

    /**
     * Oldest share first, one page at a time.
     */
    List<StencilSetShareInfo> findByStencilSetIdOrderByShareDateAsc(Long stencilSetId, Pageable pageable);

    /**
     * Only direct shares to the user; shares to groups are not considered.
     */
    @Query("select si from StencilSetShareInfo si where si.stencilSet.id = :stencilSetId and si.user.id = :userId")
    List<StencilSetShareInfo> findByModelIdWithUserId(@Param("stencilSetId") Long stencilSetId, @Param("userId") Long userId);

    /**
     * Left joins keep shares that have only a user or only a group, so either kind can satisfy the
     * OR. For user 7 in groups [2, 5], both a share to user 7 and a share to group 5 match.
     */
    @Query("select si from StencilSetShareInfo si left join si.user u left join si.group g where si.stencilSet.id = :stencilSetId "
            + "and (u.id = :userId or g.id in :groupIds)")
    List<StencilSetShareInfo> findByModelIdWithUserIdOrGroups(@Param("stencilSetId") Long stencilSetId, @Param("userId") Long userId,
            @Param("groupIds") List<Long> groupIds);

    /**
     * Direct shares to the user across all sets, paged.
     */
    @Query("select si from StencilSetShareInfo si where si.user.id = :userId")
    List<StencilSetShareInfo> findStencilsSharedWithUser(@Param("userId") Long userId, Pageable pageable);

    @Query("select si from StencilSetShareInfo si where si.user.id = :userId and lower(si.stencilSet.name) like lower(:filter)")
    List<StencilSetShareInfo> findStencilsSharedWithUser(@Param("userId") Long userId, @Param("filter") String filter, Pageable pageable);

    /**
     * Same user-or-group test across all sets. A set shared both to the user and to one of the
     * groups comes back twice.
     */
    @Query("select si from StencilSetShareInfo si left join si.user u left join si.group g where u.id = :userId or g.id in :groupIds")
    List<StencilSetShareInfo> findStencilsSharedWithUserOrGroups(@Param("userId") Long userId, @Param("groupIds") List<Long> groupIds,
            Pageable pageable);

    /**
     * Because of the parentheses, the name filter applies to both sides of the OR.
     */
    @Query("select si from StencilSetShareInfo si left join si.user u left join si.group g where (u.id = :userId or g.id in :groupIds) "
            + "and lower(si.stencilSet.name) like lower(:filter)")
    List<StencilSetShareInfo> findStencilsSharedWithUserOrGroups(@Param("userId") Long userId, @Param("groupIds") List<Long> groupIds,
            @Param("filter") String filter, Pageable pageable);

    /**
     * Direct shares only, narrowed to one stencil type through the shared set.
     */
    @Query("select si from StencilSetShareInfo si where si.user.id = :userId and si.stencilSet.stencilType = :stencilType")
    List<StencilSetShareInfo> findStencilsByTypeAndSharedWithUser(@Param("userId") Long userId, @Param("stencilType") Integer stencilType,
            Pageable pageable);

    /**
     * Unlike the filter variant, stencilType comes before groupIds in the parameter list, so
     * callers must pass them in this order.
     */
    @Query("select si from StencilSetShareInfo si left join si.user u left join si.group g where (u.id = :userId or g.id in :groupIds) "
            + "and si.stencilSet.stencilType = :stencilType")
    List<StencilSetShareInfo> findStencilsByTypeAndSharedWithUserOrGroups(@Param("userId") Long userId, @Param("stencilType") Integer stencilType,
            @Param("groupIds") List<Long> groupIds, Pageable pageable);

    /**
     * Bulk delete of all the set's share records. It bypasses cascades and the persistence
     * context, and needs a transaction from the caller.
     */
    @Modifying
    @Query("delete from StencilSetShareInfo si where si.stencilSet.id = :stencilSetId")
    void deleteInBatchByStencilSetId(@Param("stencilSetId") Long stencilSetId);
}
