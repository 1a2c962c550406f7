/*
 * Reads and bulk-deletes script files by script type, either for one tenant or for the files that
 * have no tenant. The read and delete methods come in matching pairs, so a caller can replace one
 * tenant's scripts of a type, or the tenantless ones, by deleting and then saving.
 */
package com.welvaren.repository.runtime;

import com.welvaren.domain.runtime.RuntimeScriptFile;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface RuntimeScriptFileRepository extends JpaRepository<RuntimeScriptFile, Long> {

    List<RuntimeScriptFile> findByTenantIdAndScriptType(Long tenantId, Integer scriptType);

    /**
     * Selects the tenantless script files of the type, since a null tenant id cannot be matched
     * through the tenant-id parameter.
     */
    List<RuntimeScriptFile> findByTenantIdIsNullAndScriptType(Integer scriptType);

    @Modifying
    @Query("delete from RuntimeScriptFile f where f.scriptType = :scriptType and f.tenantId = :tenantId")
    void deleteInBatchByScriptTypeAndTenantId(@Param("scriptType") Integer scriptType, @Param("tenantId") Long tenantId);

    /**
     * Uses 'is null' because '= :tenantId' never matches a null tenant in an SQL comparison.
     */
    @Modifying
    @Query("delete from RuntimeScriptFile f where f.scriptType = :scriptType and f.tenantId is null")
    void deleteInBatchByScriptTypeAndTenantIdIsNull(@Param("scriptType") Integer scriptType);

}
