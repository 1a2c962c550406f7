package com.welvaren.editor.json.converter.util;

import com.welvaren.editor.json.converter.util.JsonConverterUtil.JsonLookupResult;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The activities of a model, keyed by element id, with what precedes each: the shapes with a flow
 * into it and the sub-process that holds it. An activity's scope is itself and all that precede it.
 */
public class ActivityReferenceMap {

    protected Map<String, JsonLookupResult> allActivities = JsonConverterUtil.newMap();
    protected Map<String, JsonLookupResult> byResourceId = new HashMap<>();
    protected Map<String, Set<String>> predecessors = new HashMap<>();

    public void addActivity(JsonLookupResult activity, String parentResourceId) {
        allActivities.put(activity.getId(), activity);
        byResourceId.put(activity.getResourceId(), activity);
        if (parentResourceId != null) {
            addFlow(parentResourceId, activity.getResourceId());
        }
    }

    public void addFlow(String sourceResourceId, String targetResourceId) {
        predecessors.computeIfAbsent(targetResourceId, k -> new HashSet<>()).add(sourceResourceId);
    }

    public Map<String, JsonLookupResult> getAllActivities() {
        return allActivities;
    }

    /** All activities when activityId is null; else those preceding it, and itself if includeActivity. */
    public Map<String, JsonLookupResult> getActivitiesInScope(String activityId, boolean includeActivity) {
        if (activityId == null) {
            return allActivities;
        }
        Map<String, JsonLookupResult> result = JsonConverterUtil.newMap();
        for (String id : getActivityIdsInScope(activityId)) {
            if (includeActivity || !id.equals(activityId)) {
                result.put(id, allActivities.get(id));
            }
        }
        return result;
    }

    /** The activity itself and every activity that precedes it; all activities for a null id (the whole process), none for an unknown id. */
    public Set<String> getActivityIdsInScope(String activityId) {
        Set<String> ids = new LinkedHashSet<>();
        if (activityId == null) {
            ids.addAll(allActivities.keySet());
            return ids;
        }
        JsonLookupResult start = allActivities.get(activityId);
        if (start == null) {
            return ids;
        }
        Set<String> visited = new HashSet<>();
        Deque<String> queue = new ArrayDeque<>();
        queue.add(start.getResourceId());
        while (!queue.isEmpty()) {
            String resourceId = queue.poll();
            if (!visited.add(resourceId)) {
                continue;
            }
            JsonLookupResult activity = byResourceId.get(resourceId);
            if (activity != null) {
                ids.add(activity.getId());
            }
            queue.addAll(predecessors.getOrDefault(resourceId, new HashSet<>()));
        }
        return ids;
    }
}
