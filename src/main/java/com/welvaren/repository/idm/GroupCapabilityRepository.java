/*
 * Group capabilities keyed by Long id, with only the inherited JpaRepository operations.
 */
package com.welvaren.repository.idm;

import com.welvaren.domain.idm.GroupCapability;

import org.springframework.data.jpa.repository.JpaRepository;

public interface GroupCapabilityRepository extends JpaRepository<GroupCapability, Long> {

}
