/*
 * Flattens a SiteEntry into the site id and title that clients see. Both values are read from the
 * entry object nested inside the SiteEntry.
 */
package com.welvaren.service.runtime.integration.dto;

import com.welvaren.alfrescoconnector.domain.SiteEntry;
import com.welvaren.model.common.AbstractRepresentation;

/**
 * A repository site: its id (short name) and title.
 */
public class AlfrescoSiteRepresenation extends AbstractRepresentation {

    protected String siteId;
    protected String title;

    public AlfrescoSiteRepresenation(SiteEntry siteEntry) {
        // siteEntry and its getEntry() result are dereferenced without a check, so a null at
        // either level fails here.
        this.siteId = siteEntry.getEntry().getId();
        this.title = siteEntry.getEntry().getTitle();
    }

    public String getSiteId() {
        return siteId;
    }

    public String getTitle() {
        return title;
    }
}
