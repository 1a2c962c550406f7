/*
 * Built either empty, for setters to fill, or from an AbstractModel whose seven values it reads
 * once in the constructor, so later setter calls on the model do not reach it.
 */
package com.welvaren.model.editor;

import com.welvaren.domain.editor.AbstractModel;
import com.welvaren.model.common.AbstractRepresentation;

import java.util.Date;

/** A stored editor model (or one of its versions) without its editor JSON. */
public class ModelRepresentation extends AbstractRepresentation {

    protected Long id;
    protected String name;
    protected String description;
    protected Integer modelType;
    /**
     * Primitive, so the no-arg constructor leaves it at 0 rather than null, unlike modelType and
     * the other fields.
     */
    protected int version;
    protected String comment;
    /**
     * The setter stores the given Date object itself, so later changes to that object show here.
     */
    protected Date lastUpdated;

    /**
     * Leaves every field null and version at 0, for setters to fill.
     */
    public ModelRepresentation() {
    }

    /**
     * Needs a non-null model, because it calls the model's getters straight away.
     */
    public ModelRepresentation(AbstractModel model) {
        this.id = model.getId();
        this.name = model.getName();
        this.description = model.getDescription();
        this.modelType = model.getModelType();
        this.version = model.getVersion();
        this.comment = model.getComment();
        this.lastUpdated = model.getLastUpdated();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getModelType() {
        return modelType;
    }

    public void setModelType(Integer modelType) {
        this.modelType = modelType;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }
}
