package com.welvaren.repository.runtime;

import com.welvaren.domain.runtime.UserFilter;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * A null app id matches the filters that belong to no app.
 */
public interface UserFilterRepository extends JpaRepository<UserFilter, Long> {

    List<UserFilter> findByUserIdAndTypeAndAppIdOrderByIndexAsc(Long userId, String type, Long appId);

    Long countByUserIdAndTypeAndAppId(Long userId, String type, Long appId);

}
