/*
 * Builds the event types and extra-info maps recorded when a group's name or parent changes, and
 * serializes those maps to JSON. For a parent change, initEventInfoForUpdateParent reads the
 * subgroup's current parent, so it has to run before the parent is changed.
 * addEventInfoForUpdateParent then adds the new parent after the change, and convertMapToString
 * turns the combined map into the stored string.
 */
package com.welvaren.service.idm;

import com.welvaren.domain.idm.Group;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TenantEventUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(GroupServiceImpl.class);

    String getTenantEventTypeForUpdateParent() {
        return "functionalGroupParentChanged";
    }

    String getTenantEventTypeForUpdateName(Group group) {
        // Groups of any type other than system or functional get a null type.
        String type = null;
        if (group.getType().equals(Group.TYPE_SYSTEM_GROUP)) {
            type = "systemGroupNameChanged";
        } else if (group.getType().equals(Group.TYPE_FUNCTIONAL_GROUP)) {
            type = "functionalGroupNameChanged";
        }
        return type;
    }

    Map<String, Object> initEventInfoForUpdateParent(Group subgroup) {
        return Optional.ofNullable(subgroup)
                .map(group -> {
                    Map<String, Object> eventInfo = new HashMap<>();
                    eventInfo.put("subgroupName", group.getName());
                    eventInfo.put("subgroupId", group.getId());
                    // A subgroup without a parent gets null for both original-parent keys.
                    eventInfo.put("originalParentName", Optional.ofNullable(group.getParent()).map(Group::getName).orElse(null));
                    eventInfo.put("originalParentId", Optional.ofNullable(group.getParent()).map(Group::getId).orElse(null));
                    return eventInfo;
                })
                .orElse(Collections.emptyMap());
    }

    void addEventInfoForUpdateParent(Map<String, Object> eventInfo, Group updatedSubgroup) {

        // Reads the parent as it is now, so it must be called after the parent has been changed.
        eventInfo.put("newParentName", Optional.ofNullable(updatedSubgroup.getParent()).map(Group::getName).orElse(null));
        eventInfo.put("newParentId", Optional.ofNullable(updatedSubgroup.getParent()).map(Group::getId).orElse(null));
    }

    Map<String, Object> initUpdateNameEventInfo(String groupName, String originalName) {
        Map<String, Object> extraInfo = new HashMap<>(1);
        extraInfo.put("originalGroupName", originalName);
        extraInfo.put("newGroupName", groupName);
        return extraInfo;
    }

    String convertMapToString(ObjectMapper objectMapper, Map<String, Object> eventInfo) {

        try {
            // Any serialization failure is logged as a warning and yields null rather than an
            // exception.
            return objectMapper.writeValueAsString(eventInfo);
        } catch (Exception e) {
            LOGGER.warn("Could not serialize extra info", e);
            return null;
        }
    }
}
