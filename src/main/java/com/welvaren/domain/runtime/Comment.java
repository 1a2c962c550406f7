/*
 * Persists a task comment as a JPA entity with its text, task, author and time; the caller sets
 * every field except the database-generated id.
 */
package com.welvaren.domain.runtime;

import com.welvaren.domain.idm.User;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A comment a user made on a task.
 */
@Entity
@Table(name = "RT_COMMENT")
public class Comment {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The column holds up to 4000 characters; nothing here shortens longer text.
     */
    @Column(length = 4000)
    private String message;

    /**
     * The task is referenced by its string id only, so there is no relation to it.
     */
    private String taskId;

    @Temporal(TemporalType.TIMESTAMP)
    private Date created;

    /**
     * The author is a mapped relation stored in the created_by column; as many-to-one it is loaded
     * eagerly by JPA default.
     */
    @ManyToOne
    @JoinColumn(name = "created_by")
    private User createdBy;

    public Long getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public User getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(User createdBy) {
        this.createdBy = createdBy;
    }
}
