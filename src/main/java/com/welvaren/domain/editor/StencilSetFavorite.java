/*
 * Stores one favorite mark as a row of three many-to-one links: the stencil set, the user who
 * marked it, and a share info entry.
 */
package com.welvaren.domain.editor;

import com.welvaren.domain.idm.User;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/** A user's favorite stencil set; shareInfo is the share it came through, if any. */
@Entity
@Table(name = "ED_STENCIL_SET_FAVORITE")
public class StencilSetFavorite {

    /**
     * Generated by an identity column on insert, but also settable.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Joined through stencil_set_id; one stencil set can be the favorite of many users.
     */
    @ManyToOne
    @JoinColumn(name = "stencil_set_id")
    private StencilSet stencilSet;

    @ManyToOne
    @JoinColumn(name = "user_id")
    private User user;

    /**
     * Joined through share_info_id, and may be left null.
     */
    @ManyToOne
    @JoinColumn(name = "share_info_id")
    private StencilSetShareInfo shareInfo;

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

    public StencilSetShareInfo getShareInfo() {
        return shareInfo;
    }

    public void setShareInfo(StencilSetShareInfo shareInfo) {
        this.shareInfo = shareInfo;
    }

}
