package com.welvaren.domain.sync;

import java.util.List;

/**
 * All users and the top-level groups (members and child groups resolved) of an external identity source.
 */
public interface ExternalIdmQueryResult {

    List<? extends ExternalIdmUser> getUsers();

    List<? extends ExternalIdmGroup> getGroups();
}
