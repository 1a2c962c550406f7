/*
 * JPA entity recording that a stencil set is shared: with whom, at which permission, by whom and
 * when. Each row points through many-to-one joins to the stencil set, to a recipient user and a
 * recipient group, and to the sharing user. The permission is kept by its enum constant's name.
 * Every field is read and written through plain accessors with no checks.
 */
package com.welvaren.domain.editor;

import com.welvaren.domain.idm.Group;
import com.welvaren.domain.idm.User;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/** A stencil set shared with a user or a group. */
@Entity
@Table(name = "ED_STENCIL_SET_SHARE_INFO")
public class StencilSetShareInfo {

    /**
     * Generated by the database identity column on insert, so it is null until the entity is
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    @JoinColumn(name = "stencil_set_id")
    private StencilSet stencilSet;

    /**
     * The user and group columns are independent, and nothing here requires exactly one of them to
     * be set.
     */
    @ManyToOne
    @JoinColumn(name = "user_id")
    private User user;

    @ManyToOne
    @JoinColumn(name = "group_id")
    private Group group;

    /**
     * Stored as the constant's name, so renaming a SharePermission constant breaks reading
     * existing rows; reordering the constants does not.
     */
    @Enumerated(EnumType.STRING)
    private SharePermission permission;

    @ManyToOne
    @JoinColumn(name = "shared_by")
    private User sharedBy;

    /**
     * Keeps both the date and the time of the share, not just the day.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date shareDate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public StencilSet getStencilSet() {
        return stencilSet;
    }

    public void setStencilSet(StencilSet stencilSet) {
        this.stencilSet = stencilSet;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public SharePermission getPermission() {
        return permission;
    }

    public void setPermission(SharePermission permission) {
        this.permission = permission;
    }

    public User getSharedBy() {
        return sharedBy;
    }

    public void setSharedBy(User sharedBy) {
        this.sharedBy = sharedBy;
    }

    public Date getShareDate() {
        return shareDate;
    }

    public void setShareDate(Date shareDate) {
        this.shareDate = shareDate;
    }

}
