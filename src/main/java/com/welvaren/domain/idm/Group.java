/*
 * Maps a tenant's group to a row with a status, a type, an external id, a parent and a manager
 * group, member users through the IDM_MEMBERSHIP join table, and capabilities. The parent, child,
 * manager and member relations are lazy, so they load only when first touched and need an open
 * persistence context then. Child groups are the inverse side of the parent link, so only the
 * parent reference is written to the database. getParent/setParent and
 * getParentGroup/setParentGroup are two accessor pairs over the same field.
 */
package com.welvaren.domain.idm;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "IDM_GROUP")
public class Group {

    /**
     * Groups that hold capabilities (tenant admins, tenant managers, ...).
     */
    public static final int TYPE_SYSTEM_GROUP = 0;

    /**
     * Groups of the organisation (departments, teams, ...), used for task assignment and form fields.
     */
    public static final int TYPE_FUNCTIONAL_GROUP = 1;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;
    private Long tenantId;

    @Enumerated(EnumType.STRING)
    private GroupStatus status;

    /**
     * New groups default to the functional type. The field is an Integer, so a stored null stays
     * null instead of becoming zero.
     */
    private Integer type = TYPE_FUNCTIONAL_GROUP;

    private String externalId;

    /**
     * Lazy many-to-one link to the parent; null for a top-level group.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "parent_group_id")
    private Group parentGroup;

    /**
     * Inverse side mapped by parentGroup, so adding to or removing from this set saves nothing;
     * set the child's parent instead. No setter is offered.
     */
    @OneToMany(mappedBy = "parentGroup", fetch = FetchType.LAZY)
    private Set<Group> childGroups = new HashSet<>();

    /**
     * A second lazy self-reference to another group, independent of the parent link; null when
     * unset.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "manager_group_id")
    private Group managerGroup;

    /**
     * Owning side of membership: each row in IDM_MEMBERSHIP pairs a group_id with a user_id, so
     * changes to this set are what persist membership.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "IDM_MEMBERSHIP", joinColumns = @JoinColumn(name = "group_id"), inverseJoinColumns = @JoinColumn(name = "user_id"))
    private Set<User> users = new HashSet<>();

    /**
     * Unidirectional one-to-many whose group_id foreign key lives in the capability table, so a
     * capability row belongs to at most one group.
     */
    @OneToMany(fetch = FetchType.LAZY)
    @JoinColumn(name = "group_id")
    private Set<GroupCapability> capabilities = new HashSet<>();

    /**
     * Last modification time in the external identity source at the last synchronization.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastSyncTimeStamp;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public GroupStatus getStatus() {
        return status;
    }

    public void setStatus(GroupStatus status) {
        this.status = status;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    /**
     * Returns the parent's id without any null check by the caller, and null for a top-level
     * group.
     */
    public Long getParentGroupId() {
        return parentGroup != null ? parentGroup.getId() : null;
    }

    /**
     * Reads the same field as getParentGroup; the two accessor pairs are interchangeable.
     */
    public Group getParent() {
        return parentGroup;
    }

    public void setParent(Group parent) {
        this.parentGroup = parent;
    }

    public Set<GroupCapability> getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(Set<GroupCapability> capabilities) {
        this.capabilities = capabilities;
    }

    /**
     * Returns milliseconds since the epoch, or null when the group has never been synchronized;
     * there is no Date getter.
     */
    public Long getLastSyncTimeStampEpoch() {
        return lastSyncTimeStamp != null ? lastSyncTimeStamp.getTime() : null;
    }

    public void setLastSyncTimeStamp(Date lastSyncTimeStamp) {
        this.lastSyncTimeStamp = lastSyncTimeStamp;
    }

    public Group getParentGroup() {
        return parentGroup;
    }

    public void setParentGroup(Group parentGroup) {
        this.parentGroup = parentGroup;
    }

    public Set<Group> getChildGroups() {
        return childGroups;
    }

    public Group getManagerGroup() {
        return managerGroup;
    }

    public void setManagerGroup(Group managerGroup) {
        this.managerGroup = managerGroup;
    }

    /**
     * Null when no manager group is set.
     */
    public Long getManagerGroupId() {
        return managerGroup != null ? managerGroup.getId() : null;
    }

    public Set<User> getUsers() {
        return users;
    }

    public void setUsers(Set<User> users) {
        this.users = users;
    }
}
