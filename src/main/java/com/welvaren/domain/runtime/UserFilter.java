/*
 * A JPA entity for RT_USER_FILTER keeping one named filter of a user: icon, type string, optional
 * app id, the filter JSON and its position. User and app are plain ids, not relations, so no user
 * or app entity is loaded with a filter.
 */
package com.welvaren.domain.runtime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * A saved task or process-instance filter of a user, typed "task" or "process", optionally for one
 * app. filter holds the filter as JSON; index is the filter's position in the user's list.
 */
@Entity
@Table(name = "RT_USER_FILTER")
public class UserFilter {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long userId;

    private Long appId;

    private String name;

    private String icon;

    /**
     * Free text; nothing here limits it to "task" or "process".
     */
    private String type;

    /**
     * A large object in the column filter_json; the JSON is stored as text and is not parsed here.
     */
    @Lob
    @Column(name = "filter_json")
    private String filter;

    /**
     * Stored in the column filter_index, because index alone is a reserved word in SQL. It is
     * boxed, so null means no position, and nothing here keeps positions unique or consecutive.
     */
    @Column(name = "filter_index")
    private Integer index;

    public Long getId() {
        return id;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getAppId() {
        return appId;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }
}
