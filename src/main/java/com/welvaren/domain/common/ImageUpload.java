/*
 * Persists an uploaded image as a row holding its name, the uploading user's id, a creation
 * timestamp and the raw image bytes in a large-object column.
 */
package com.welvaren.domain.common;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * An uploaded image, such as a tenant logo.
 */
@Entity
@Table(name = "IMAGE_UPLOAD")
public class ImageUpload {

    /**
     * Assigned by the database's identity column on insert and null before then; there is no
     * setter, so only persistence sets it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    /**
     * A plain id value, not a mapped relation, so no join to a user entity is made or enforced by
     * this mapping.
     */
    private Long userId;

    @Temporal(TemporalType.TIMESTAMP)
    private Date created;

    /**
     * The whole image is held in memory as one byte array when the entity is loaded.
     */
    @Lob
    private byte[] image;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public byte[] getImage() {
        return image;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }
}
