/*
 * Spring Data JPA queries for a tenant's document templates. The paged finds come with count
 * methods that use the same conditions, so a caller can build a page and its total from two calls.
 * A name lookup checks whether a name is already taken.
 */
package com.welvaren.repository.runtime;

import com.welvaren.domain.runtime.DocumentTemplate;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface DocumentTemplateRepository extends JpaRepository<DocumentTemplate, Long> {

    List<DocumentTemplate> findByTenantId(Long tenantId);

    List<DocumentTemplate> findByTenantId(Long tenantId, Pageable pageable);

    /**
     * The name filter matches as a case-insensitive substring.
     * countByTenantIdAndNameContainingIgnoreCase gives the total for this query.
     */
    List<DocumentTemplate> findByTenantIdAndNameContainingIgnoreCase(Long tenantId, String nameFilter, Pageable pageable);

    List<DocumentTemplate> findByTenantIdAndName(Long tenantId, String name);

    Long countByTenantId(Long tenantId);

    Long countByTenantIdAndNameContainingIgnoreCase(Long tenantId, String nameFilter);

    /**
     * A derived delete needs a transaction. Spring Data loads the matching templates and removes
     * them one by one.
     */
    @Transactional
    void deleteByTenantId(Long tenantId);

}
