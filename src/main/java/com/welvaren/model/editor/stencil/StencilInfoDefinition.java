/*
 * Holds a stencil set's header fields together with two lists of item definitions: the items it
 * contains and the items marked as removed. It is filled either through the second constructor,
 * which copies the header from a domain stencil set, or field by field through the setters; items
 * are then appended with the add methods. Both item lists start empty, so the add methods work
 * right after either constructor. The copying constructor sets no items, favourite mark or share
 * permission, so those stay at their defaults until set.
 */
package com.welvaren.model.editor.stencil;

import com.welvaren.domain.editor.AbstractStencilSet;
import com.welvaren.domain.editor.SharePermission;
import com.welvaren.domain.editor.StencilSetHistory;

import java.util.ArrayList;
import java.util.List;

/** A stencil set's description and items, as the editors read and write it. */
public class StencilInfoDefinition {

    /**
     * For a StencilSetHistory this holds the id of the set it records, not the history row's own
     * id.
     */
    private Long stencilSetId;

    private String name;

    private String description;

    private String comment;

    private String contentType;

    private Integer stencilType;

    private Boolean favorite;

    private SharePermission sharePermission;

    /**
     * Starts as an empty list, so addStencilItem never meets null unless a setter has put null
     * here.
     */
    private List<BaseStencilItemDefinition> stencilItems = new ArrayList<>();

    /**
     * Filled only through addRemovedStencilItem or the setter, separately from stencilItems.
     */
    private List<BaseStencilItemDefinition> removedStencilItems = new ArrayList<>();

    public Long getStencilSetId() {
        return stencilSetId;
    }

    public void setStencilSetId(Long stencilSetId) {
        this.stencilSetId = stencilSetId;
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

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public Integer getStencilType() {
        return stencilType;
    }

    public void setStencilType(Integer stencilType) {
        this.stencilType = stencilType;
    }

    /** Null when no change of the favourite mark is asked for. */
    public Boolean getFavorite() {
        return favorite;
    }

    public void setFavorite(Boolean favorite) {
        this.favorite = favorite;
    }

    public SharePermission getSharePermission() {
        return sharePermission;
    }

    public void setSharePermission(SharePermission sharePermission) {
        this.sharePermission = sharePermission;
    }

    public List<BaseStencilItemDefinition> getStencilItems() {
        return stencilItems;
    }

    /**
     * Replaces the list itself, so later addStencilItem calls append to the caller's list. Passing
     * null makes addStencilItem throw.
     */
    public void setStencilItems(List<BaseStencilItemDefinition> stencilItems) {
        this.stencilItems = stencilItems;
    }

    public List<BaseStencilItemDefinition> getRemovedStencilItems() {
        return removedStencilItems;
    }

    public void setRemovedStencilItems(List<BaseStencilItemDefinition> removedStencilItems) {
        this.removedStencilItems = removedStencilItems;
    }

    public StencilInfoDefinition() {
    }

    /** A null stencil set gives an empty definition. */
    public StencilInfoDefinition(AbstractStencilSet stencilSet) {
        if (stencilSet != null) {
            // A StencilSetHistory reports the id of the set it records through getStencilSetId,
            // and any other AbstractStencilSet gives its own getId.
            this.stencilSetId = stencilSet instanceof StencilSetHistory ? ((StencilSetHistory) stencilSet).getStencilSetId() : stencilSet.getId();
            this.name = stencilSet.getName();
            this.description = stencilSet.getDescription();
            this.comment = stencilSet.getComment();
            this.contentType = stencilSet.getContentType();
            this.stencilType = stencilSet.getStencilType();
        }
    }

    /**
     * Appends with no check for duplicates or null, so the list keeps the order of the calls.
     */
    public void addStencilItem(BaseStencilItemDefinition stencilItem) {
        stencilItems.add(stencilItem);
    }

    public void addRemovedStencilItem(BaseStencilItemDefinition stencilItem) {
        removedStencilItems.add(stencilItem);
    }
}
