package com.welvaren.repository.runtime;

import com.welvaren.domain.runtime.RuntimeScriptFile;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RuntimeScriptFileRepository extends JpaRepository<RuntimeScriptFile, Long> {

    List<RuntimeScriptFile> findByTenantIdAndScriptType(Long tenantId, Integer scriptType);

    List<RuntimeScriptFile> findByTenantIdIsNullAndScriptType(Integer scriptType);

}
