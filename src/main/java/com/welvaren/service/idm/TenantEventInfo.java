/*
 * Captures a group's tenant id, an event type and optional extra info, and turns them into a
 * TenantEvent for the current user. The tenant id is read at construction. A null group, or a
 * group without a tenant, therefore makes getTenantEvent return null instead of an event.
 */
package com.welvaren.service.idm;

import com.welvaren.domain.idm.Group;
import com.welvaren.domain.idm.TenantEvent;
import com.welvaren.security.SecurityUtils;

import java.util.Date;
import java.util.Optional;

class TenantEventInfo {

    private String info;
    private String type;
    private Long tenantId;

    TenantEventInfo(Group group, String type) {
        tenantId = Optional.ofNullable(group)
                .map(Group::getTenantId)
                .orElse(null);
        this.type = type;
    }
    
    TenantEventInfo(Group group, String type, String info) {
        this(group, type);
        // Left null when the two-argument constructor is used alone.
        this.info = info;
    }

    TenantEvent getTenantEvent() {
        return Optional.ofNullable(tenantId)
                .map(id -> {
                    // The event is stamped with the current time at this call, not at
                    // construction.
                    TenantEvent tenantEvent = new TenantEvent(new Date(), type, id, SecurityUtils.getCurrentUserObject());
                    tenantEvent.setExtraInfo(info);
                    return tenantEvent;
                })
                .orElse(null);
    }
}
