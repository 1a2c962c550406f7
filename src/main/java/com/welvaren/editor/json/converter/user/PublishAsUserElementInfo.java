package com.welvaren.editor.json.converter.user;

/**
 * The user a publish or metadata task acts for (field "accountUserId").
 */
public class PublishAsUserElementInfo extends UserElementInfo {

    public PublishAsUserElementInfo() {
        super("account-user", "accountUserId");
    }
}
