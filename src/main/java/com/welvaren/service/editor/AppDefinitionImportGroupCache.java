package com.welvaren.service.editor;

import com.welvaren.domain.idm.Group;
import com.welvaren.model.idm.LightGroupRepresentation;
import com.welvaren.service.api.GroupService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * A simple cache class for caching Group objects, to avoid repeated DB lookups.
 *
 * This class should only be used when it is certain the DB will be unchanged while the cache is used.
 */
public class AppDefinitionImportGroupCache {

    protected boolean cacheInitialized = false;
    protected Map<String, Group> groupExternalIdCache = new HashMap<String, Group>();
    protected Map<String, Group> groupNameCache = new HashMap<String, Group>();

    /**
     * Looks up by external id when it is non-empty (not null and not ""). Otherwise it looks up by
     * name, even if the name is null or empty.
     */
    protected Group getGroup(LightGroupRepresentation groupRep, Long tenantId, GroupService groupService) {
        Group group = null;
        if (StringUtils.isNotEmpty(groupRep.getExternalId())) {
            group = getGroupByExternalId(groupRep.getExternalId(), tenantId, groupService);
        } else {
            group = getGroupByName(groupRep.getName(), tenantId, groupService);
        }
        return group;
    }

    protected Group getGroupByExternalId(String externalId, Long tenantId, GroupService groupService) {
        Group group = null;
        // Uses containsKey rather than a null check, because a group that was not found is cached
        // as null and must not trigger another lookup. Keys leave out tenantId, so a later call
        // with another tenant gets the first result.
        if (groupExternalIdCache.containsKey(externalId)) {
            group = groupExternalIdCache.get(externalId);

        } else {
            group = groupService.getFunctionalGroupByExternalIdAndTenantId(externalId, tenantId);
            groupExternalIdCache.put(externalId, group);
        }
        return group;
    }

    protected Group getGroupByName(String name, Long tenantId, GroupService groupService) {

        Group group = null;
        if (groupNameCache.containsKey(name)) {
            group = groupNameCache.get(name);

        } else {
            List<Group> groups = groupService.getFunctionalGroupsByNameAndTenantId(name, tenantId);
            if (groups != null) {
                // Once a group is found, only top-level groups (without parent) replace it
                for (Group databaseGroup : groups) {
                    // For example, groups [A with a parent, B top-level, C top-level] yield C: the
                    // first group is taken, then each top-level one replaces it. A null or empty
                    // list caches null.
                    if (group == null || databaseGroup.getParentGroupId() == null) {
                        group = databaseGroup;
                    }
                }
            }
            groupNameCache.put(name, group);
        }
        return group;
    }
}
