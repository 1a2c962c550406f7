/*
 * Queries a tenant's email templates in two groups: versions of system templates, listed whole in
 * the caller's sort order, and custom templates, paged, with optional name filters and matching
 * counts. The exact-name lookups serve per system template id or per custom name. The delete
 * clears both groups.
 */
package com.welvaren.repository.runtime;

import com.welvaren.domain.runtime.EmailTemplate;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Email templates. Those with a system template id are a tenant's versions of system templates;
 * those without are the tenant's custom templates.
 */
public interface EmailTemplateRepository extends JpaRepository<EmailTemplate, Long> {

    /**
     * This query is not paged. The caller's Sort alone decides the order.
     */
    List<EmailTemplate> findByTenantIdAndSystemTemplateIdIsNotNull(Long tenantId, Sort sort);

    List<EmailTemplate> findByTenantIdAndSystemTemplateId(Long tenantId, String systemTemplateId);

    List<EmailTemplate> findByTenantIdAndSystemTemplateIdIsNull(Long tenantId, Pageable pageable);

    /**
     * Substring name match, ignoring case, limited to custom templates.
     * countByTenantIdAndNameContainingIgnoreCaseAndSystemTemplateIdIsNull gives its total.
     */
    List<EmailTemplate> findByTenantIdAndNameContainingIgnoreCaseAndSystemTemplateIdIsNull(Long tenantId, String nameFilter, Pageable pageable);

    /**
     * An exact name match among custom templates only, so a system-template version with the same
     * name is not returned.
     */
    List<EmailTemplate> findByTenantIdAndNameAndSystemTemplateIdIsNull(Long tenantId, String name);

    Long countByTenantIdAndSystemTemplateIdIsNull(Long tenantId);

    Long countByTenantIdAndNameContainingIgnoreCaseAndSystemTemplateIdIsNull(Long tenantId, String nameFilter);

    /**
     * Has no system template id condition, so both the tenant's system-template versions and its
     * custom templates are removed.
     */
    @Transactional
    void deleteByTenantId(Long tenantId);

}
