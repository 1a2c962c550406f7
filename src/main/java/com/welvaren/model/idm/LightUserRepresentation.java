/*
 * Small view of a user with id, first and last name and email, copied from the domain user. It has
 * no setters, so the empty constructor leaves every field null. UserRepresentation extends it and
 * adds the external id.
 */
package com.welvaren.model.idm;

import com.welvaren.domain.idm.User;

public class LightUserRepresentation {

    protected Long id;
    protected String firstName;
    protected String lastName;
    protected String email;

    public LightUserRepresentation() {
    }

    public LightUserRepresentation(User user) {
        this.id = user.getId();
        this.firstName = user.getFirstName();
        this.lastName = user.getLastName();
        this.email = user.getEmail();
    }

    public Long getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }
}
