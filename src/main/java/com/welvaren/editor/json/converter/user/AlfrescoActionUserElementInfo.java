package com.welvaren.editor.json.converter.user;

/**
 * The user a repository action task acts for (field "repositoryUserId").
 */
public class AlfrescoActionUserElementInfo extends UserElementInfo {

    public AlfrescoActionUserElementInfo() {
        super("repository-user", "repositoryUserId");
    }
}
