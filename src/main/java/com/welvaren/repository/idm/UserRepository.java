package com.welvaren.repository.idm;

import com.welvaren.domain.idm.User;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UserRepository extends JpaRepository<User, Long> {

}
