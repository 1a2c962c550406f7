/*
 * Finds groups by tenant and type, by hierarchy, by external id or by name, and reads or removes
 * single user memberships. Membership checks and removal work on the user link, either through the
 * join or directly on the membership table.
 */
package com.welvaren.repository.idm;

import com.welvaren.domain.idm.Group;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface GroupRepository extends JpaRepository<Group, Long> {

    /**
     * The groups directly below the given group.
     */
    @Query("select g from Group g where g.parentGroup.id = :parentGroupId")
    List<Group> findByParentGroupId(@Param("parentGroupId") Long parentGroupId);

    /**
     * Null when the id exists but its type differs.
     */
    Group findByIdAndType(Long id, Integer type);

    /**
     * Fixed type value 0, within one tenant.
     */
    @Query("select g from Group g where g.tenantId = :tenantId and g.type = 0")
    List<Group> findSystemGroupsByTenantId(@Param("tenantId") Long tenantId);

    /**
     * Fixed type value 1, within one tenant.
     */
    @Query("select g from Group g where g.tenantId = :tenantId and g.type = 1")
    List<Group> findFunctionalGroupsByTenantId(@Param("tenantId") Long tenantId);

    /**
     * The join repeats a group once per matching capability row, and distinct collapses those
     * repeats.
     */
    @Query("select distinct g from Group g join g.capabilities c where g.type = 0 and c.name = :capability and g.tenantId = :tenantId")
    List<Group> findSystemGroupsWithCapability(@Param("capability") String capability, @Param("tenantId") Long tenantId);

    /**
     * First by ascending id, across all tenants and types, so the oldest group with that external
     * id wins.
     */
    Group findFirstByExternalIdOrderByIdAsc(String externalId);

    /**
     * The groups with the external id below the given parent, by id.
     */
    @Query("select g from Group g where g.externalId = :externalId and g.parentGroup.id = :parentGroupId order by g.id")
    List<Group> findByExternalIdAndParentGroupId(@Param("externalId") String externalId, @Param("parentGroupId") Long parentGroupId);

    /**
     * Counterpart of the parent query for groups without a parent, oldest first.
     */
    List<Group> findByExternalIdAndParentGroupIsNullOrderByIdAsc(String externalId);

    /**
     * Counts join rows, so 0 means no membership and any positive count means the user is a
     * member.
     */
    @Query("select count(g) from Group g join g.users u where g.id = :groupId and u.id = :userId")
    long countMembership(@Param("userId") Long userId, @Param("groupId") Long groupId);

    /**
     * Native SQL removes the membership row directly. The users collection of a group already
     * loaded in the persistence context still lists the user until it is reloaded.
     */
    @Modifying
    @Query(value = "delete from IDM_MEMBERSHIP where group_id = :groupId and user_id = :userId", nativeQuery = true)
    void deleteMembership(@Param("userId") Long userId, @Param("groupId") Long groupId);

    /**
     * No order is given, so when several groups share external id, tenant and type, which one
     * comes back is not fixed.
     */
    Group findFirstByExternalIdAndTenantIdAndType(String externalId, Long tenantId, Integer type);

    /**
     * Exact name match within tenant and type; several groups can come back.
     */
    List<Group> findByNameAndTenantIdAndType(String name, Long tenantId, Integer type);

    /**
     * The ids of the groups the user is a member of, leaving out deactivated groups.
     */
    @Query("select g.id from Group g join g.users u where u.id = :userId "
            + "and (g.status is null or g.status <> com.welvaren.domain.idm.GroupStatus.INACTIVE)")
    List<Long> findGroupIdsByUserId(@Param("userId") Long userId);

}
