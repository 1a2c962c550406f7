package com.welvaren.repository.idm;

import com.welvaren.domain.idm.Group;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface GroupRepository extends JpaRepository<Group, Long> {

    /**
     * The groups directly below the given group.
     */
    List<Group> findByParentGroupId(Long parentGroupId);

    Group findByIdAndType(Long id, Integer type);

    /**
     * The ids of the groups the user is a member of, leaving out deactivated groups.
     */
    @Query("select g.id from Group g join g.users u where u.id = :userId "
            + "and (g.status is null or g.status <> com.welvaren.domain.idm.GroupStatus.INACTIVE)")
    List<Long> findGroupIdsByUserId(@Param("userId") Long userId);

}
