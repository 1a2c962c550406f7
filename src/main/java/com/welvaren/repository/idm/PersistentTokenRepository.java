package com.welvaren.repository.idm;

import com.welvaren.domain.idm.PersistentToken;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Persistent logins by their series.
 */
public interface PersistentTokenRepository extends JpaRepository<PersistentToken, String> {

}
