/*
 * Spring Data JPA queries for run-time forms, paged and filtered by any combination of name
 * pattern, app deployment and tenant. Each paged find has a count method with the same conditions,
 * so a caller builds a page and its total from two calls. Two unpaged finds list every form of one
 * deployment or one stencil set.
 */
package com.welvaren.repository.runtime;

import com.welvaren.domain.runtime.Form;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Run-time forms. The name filters are LIKE patterns, matched without regard to case.
 */
public interface FormRepository extends JpaRepository<Form, Long> {

    /**
     * Every persisted form has an id, so this condition pages through all forms.
     */
    List<Form> findByIdIsNotNull(Pageable pageable);

    /**
     * The filter is used as given. A substring match needs the caller to add % wildcards, e.g.
     * '%order%'.
     */
    List<Form> findByNameLikeIgnoreCase(String filter, Pageable pageable);

    Long countByNameLikeIgnoreCase(String filter);

    /**
     * Unpaged, so it returns every form of the deployment at once.
     */
    List<Form> findByAppDeploymentId(Long appDeploymentId);

    List<Form> findByStencilSetId(Long stencilSetId);

    List<Form> findByAppDeploymentId(Long appDeploymentId, Pageable pageable);

    Long countByAppDeploymentId(Long appDeploymentId);

    List<Form> findByTenantId(Long tenantId, Pageable pageable);

    Long countByTenantId(Long tenantId);

    List<Form> findByNameLikeIgnoreCaseAndAppDeploymentId(String filter, Long appDeploymentId, Pageable pageable);

    Long countByNameLikeIgnoreCaseAndAppDeploymentId(String filter, Long appDeploymentId);

    List<Form> findByNameLikeIgnoreCaseAndTenantId(String filter, Long tenantId, Pageable pageable);

    Long countByNameLikeIgnoreCaseAndTenantId(String filter, Long tenantId);

    List<Form> findByAppDeploymentIdAndTenantId(Long appDeploymentId, Long tenantId, Pageable pageable);

    Long countByAppDeploymentIdAndTenantId(Long appDeploymentId, Long tenantId);

    List<Form> findByNameLikeIgnoreCaseAndAppDeploymentIdAndTenantId(String filter, Long appDeploymentId, Long tenantId, Pageable pageable);

    Long countByNameLikeIgnoreCaseAndAppDeploymentIdAndTenantId(String filter, Long appDeploymentId, Long tenantId);

}
