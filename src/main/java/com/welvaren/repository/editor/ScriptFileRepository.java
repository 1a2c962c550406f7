/*
 * Looks up script files by stencil set, or by tenant and script type, and removes all of a set's
 * files in one statement. Files without a tenant are reached through their own IsNull finder.
 */
package com.welvaren.repository.editor;

import com.welvaren.domain.editor.ScriptFile;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ScriptFileRepository extends JpaRepository<ScriptFile, Long> {

    List<ScriptFile> findByStencilSetId(Long stencilSetId);

    List<ScriptFile> findByTenantIdAndScriptType(Long tenantId, Integer scriptType);

    List<ScriptFile> findByTenantIdIsNullAndScriptType(Integer scriptType);

    /**
     * JPQL bulk delete runs directly in the database. It skips cascades and leaves already loaded
     * ScriptFile entities in the persistence context untouched. As a declared modifying query it
     * needs a transaction from the caller.
     */
    @Modifying
    @Query("delete from ScriptFile f where f.stencilSetId = :stencilSetId")
    void deleteInBatchByStencilSetId(@Param("stencilSetId") Long stencilSetId);
}
