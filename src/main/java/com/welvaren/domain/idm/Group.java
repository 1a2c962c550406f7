package com.welvaren.domain.idm;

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

    private Integer type = TYPE_FUNCTIONAL_GROUP;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "parent_group_id")
    private Group parentGroup;

    @OneToMany(mappedBy = "parentGroup", fetch = FetchType.LAZY)
    private Set<Group> childGroups = new HashSet<>();

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "manager_group_id")
    private Group managerGroup;

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "IDM_MEMBERSHIP", joinColumns = @JoinColumn(name = "group_id"), inverseJoinColumns = @JoinColumn(name = "user_id"))
    private Set<User> users = new HashSet<>();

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
