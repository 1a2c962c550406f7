package com.welvaren.domain.sync;

import java.util.Date;
import java.util.List;

/**
 * A group as an external identity source serves it, with its members and its child groups.
 */
public interface ExternalIdmGroup {

    /**
     * The group's key in the source; stored as the group's external id.
     */
    String getOriginalSrcId();

    String getName();

    Date getLastModifiedTimeStamp();

    List<? extends ExternalIdmUser> getUsers();

    List<? extends ExternalIdmGroup> getChildGroups();
}
