/*
 * Stores one comment on a stencil set: its message, its timestamp, and many-to-one links to the
 * commented stencil set and the commenting user.
 */
package com.welvaren.domain.editor;

import com.welvaren.domain.idm.User;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "ED_STENCIL_SET_COMMENT")
public class StencilSetComment {

    /**
     * Generated by an identity column on insert, but also settable.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String message;

    /**
     * Stored with date and time, not just the date.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date commentDate;

    /**
     * Joined through stencil_set_id; many comments can point at one stencil set.
     */
    @ManyToOne
    @JoinColumn(name = "stencil_set_id")
    private StencilSet stencilSet;

    /**
     * Joined through user_id; many comments can come from one user.
     */
    @ManyToOne
    @JoinColumn(name = "user_id")
    private User user;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getCommentDate() {
        return commentDate;
    }

    public void setCommentDate(Date commentDate) {
        this.commentDate = commentDate;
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

}
