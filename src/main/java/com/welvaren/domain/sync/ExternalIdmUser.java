package com.welvaren.domain.sync;

import java.util.Date;

/**
 * A user as an external identity source (for example a directory) serves it to the synchronization.
 */
public interface ExternalIdmUser {

    /**
     * The user's id in the source; stored as the user's external id.
     */
    String getId();

    /**
     * The user's key in the source as the source names it (for example a distinguished name).
     */
    String getOriginalSrcId();

    String getEmail();

    String getFirstName();

    String getLastName();

    /**
     * The password to set, or null to leave the stored one.
     */
    String getPassword();

    Date getLastModifiedTimeStamp();
}
