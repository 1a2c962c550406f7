package com.welvaren.alfrescoconnector;

/**
 * What a repository call authenticates with. For basic authentication these are a user name and a
 * password; a repository ticket travels as the password under the user name "ROLE_TICKET"; with
 * single sign-on the password holds the user's access token.
 */
public class UserCredentials {

    protected String username;
    protected String password;

    public UserCredentials() {
    }

    public UserCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
