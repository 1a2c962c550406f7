package com.welvaren.repository.idm;

import com.welvaren.domain.idm.User;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface UserRepository extends JpaRepository<User, Long> {

    /**
     * Email addresses are compared ignoring case; when several users share the address, the oldest one.
     */
    User findFirstByEmailIgnoreCaseOrderByIdAsc(String email);

    /**
     * When several users share the external id, the oldest one.
     */
    User findFirstByExternalIdOrderByIdAsc(String externalId);

    User findFirstByExternalIdIgnoreCaseOrderByIdAsc(String externalId);

    List<User> findByTenantId(Long tenantId, Pageable pageable);

    User findFirstByExternalIdAndTenantIdOrderByIdAsc(String externalId, Long tenantId);

    User findFirstByEmailIgnoreCaseAndTenantIdOrderByIdAsc(String email, Long tenantId);

    /**
     * The email addresses of the members of the group, leaving out deactivated users and users without an address.
     */
    @Query("select u.email from Group g join g.users u where g.id = :groupId and u.email is not null "
            + "and (u.status is null or u.status <> com.welvaren.domain.idm.UserStatus.INACTIVE)")
    List<String> findUserEmailsForGroup(@Param("groupId") Long groupId);

}
