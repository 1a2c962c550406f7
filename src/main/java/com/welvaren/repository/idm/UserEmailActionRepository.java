/*
 * Stores and loads UserEmailAction entities by Long id, using only the methods inherited from
 * Spring Data JPA.
 */
package com.welvaren.repository.idm;

import com.welvaren.domain.idm.UserEmailAction;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UserEmailActionRepository extends JpaRepository<UserEmailAction, Long> {

}
