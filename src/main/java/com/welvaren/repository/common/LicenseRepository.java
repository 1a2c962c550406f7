/*
 * Licenses keyed by Long id, with only the inherited JpaRepository operations.
 */
package com.welvaren.repository.common;

import com.welvaren.domain.common.License;

import org.springframework.data.jpa.repository.JpaRepository;

public interface LicenseRepository extends JpaRepository<License, Long> {

}
