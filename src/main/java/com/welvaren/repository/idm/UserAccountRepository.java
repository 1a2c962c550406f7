package com.welvaren.repository.idm;

import com.welvaren.domain.idm.UserAccount;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

/**
 * Users' accounts at outside services, by service id and owner (user id).
 */
public interface UserAccountRepository extends JpaRepository<UserAccount, Long> {

    UserAccount findByServiceIdAndOwnerId(String serviceId, Long ownerId);

    List<UserAccount> findAllByOwnerId(Long ownerId);

    @Transactional
    void deleteByServiceId(String serviceId);

    /**
     * Moves all accounts of one service id to another; returns the number of accounts moved.
     */
    @Transactional
    @Modifying
    @Query("update UserAccount a set a.serviceId = :newServiceId where a.serviceId = :oldServiceId")
    int updateServiceId(@Param("oldServiceId") String oldServiceId, @Param("newServiceId") String newServiceId);

}
