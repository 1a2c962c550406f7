/*
 * Lists or removes a tenant's runtime document templates. The delete runs in the caller's
 * transaction, or in a new one when none is active.
 */
package com.welvaren.repository.runtime;

import com.welvaren.domain.runtime.RuntimeDocumentTemplate;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface RuntimeDocumentTemplateRepository extends JpaRepository<RuntimeDocumentTemplate, Long> {

    List<RuntimeDocumentTemplate> findByTenantId(Long tenantId);

    @Transactional
    void deleteByTenantId(Long tenantId);

}
