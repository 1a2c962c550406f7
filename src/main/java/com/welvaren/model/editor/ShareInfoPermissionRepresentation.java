package com.welvaren.model.editor;

import com.welvaren.domain.editor.SharePermission;

/** A share to add or change: an existing share's id, or a user (by id or e-mail) or a group, with its permission. */
public class ShareInfoPermissionRepresentation {

    protected Long id;
    protected Long userId;
    protected String email;
    protected Long groupId;
    protected SharePermission permission;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public SharePermission getSharePermission() {
        return permission;
    }

    public void setSharePermission(SharePermission permission) {
        this.permission = permission;
    }
}
