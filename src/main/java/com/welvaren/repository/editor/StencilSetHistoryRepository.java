/*
 * Lists stencil set history entries, either for one set or for a whole tenant and stencil type,
 * newest id first.
 */
package com.welvaren.repository.editor;

import com.welvaren.domain.editor.StencilSetHistory;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface StencilSetHistoryRepository extends JpaRepository<StencilSetHistory, Long> {

    List<StencilSetHistory> findByStencilSetIdOrderByIdDesc(Long stencilSetId);

    /**
     * The tenant comes from the entry's user. The path h.user.tenantId is an inner join, so
     * entries without a user are left out.
     */
    @Query("select h from StencilSetHistory h where h.user.tenantId = :tenantId and h.stencilType = :stencilType order by h.id desc")
    List<StencilSetHistory> findStencilsByTenantIdAndStencilType(@Param("tenantId") Long tenantId, @Param("stencilType") Integer stencilType);

    /**
     * A separate query for users without a tenant, since = :tenantId with a null value would match
     * nothing.
     */
    @Query("select h from StencilSetHistory h where h.user.tenantId is null and h.stencilType = :stencilType order by h.id desc")
    List<StencilSetHistory> findStencilsByTenantIdIsNullAndStencilType(@Param("stencilType") Integer stencilType);
}
