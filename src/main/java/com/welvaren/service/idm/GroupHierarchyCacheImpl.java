/*
 * Serves groups by string id from a size- and age-bounded in-memory cache. On a miss it loads the
 * group from the repository together with its whole parent chain and child tree, inside a
 * read-only transaction, so that the cached object can be walked later without loading those links
 * again. initCache must run before getGroup; @PostConstruct runs it after the property values are
 * injected.
 */
package com.welvaren.service.idm;

import com.welvaren.domain.idm.Group;
import com.welvaren.repository.idm.GroupRepository;
import com.welvaren.service.api.GroupHierarchyCache;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.hibernate.Hibernate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

@Service
public class GroupHierarchyCacheImpl implements GroupHierarchyCache {

    @Autowired
    protected GroupRepository groupRepository;

    /**
     * With the defaults, at most 2048 groups are kept, each dropped 30 seconds after it was put,
     * whether or not it has been read since.
     */
    @Value("${cache.groups.max.size:2048}")
    protected long maxSize;

    @Value("${cache.groups.max.age:30}")
    protected long maxAgeSeconds;

    protected Cache<Long, Group> cache;

    @PostConstruct
    protected void initCache() {
        cache = CacheBuilder.newBuilder().maximumSize(maxSize).expireAfterWrite(maxAgeSeconds, TimeUnit.SECONDS).build();
    }

    @Override
    @Transactional(readOnly = true)
    public Group getGroup(String groupId) {
        Long id;
        try {
            // "12" looks up 12, while a null id or a non-numeric one such as "abc" gives null
            // without touching the cache.
            id = groupId != null ? Long.valueOf(groupId) : null;
        } catch (NumberFormatException e) {
            return null;
        }
        if (id == null) {
            return null;
        }
        Group group = cache.getIfPresent(id);
        // Missing groups are not cached, so each lookup of an unknown id reaches the repository
        // again.
        if (group == null) {
            group = groupRepository.findById(id).orElse(null);
            if (group != null) {
                // The visited set ends the walk at the first id already seen: for group 5 with
                // parent 7 whose parent is 5, it loads 7 and stops, instead of looping.
                Set<Long> visitedParentIds = new HashSet<>();
                visitedParentIds.add(group.getId());
                Group parent = group.getParentGroup();
                while (parent != null && visitedParentIds.add(parent.getId())) {
                    Hibernate.initialize(parent);
                    parent = parent.getParentGroup();
                }
                initializeChildGroups(group, new HashSet<>());
                cache.put(id, group);
            }
        }
        return group;
    }

    protected void initializeChildGroups(Group group, Set<Long> visitedGroupIds) {
        if (visitedGroupIds.add(group.getId())) {
            Hibernate.initialize(group.getChildGroups());
            for (Group childGroup : group.getChildGroups()) {
                initializeChildGroups(childGroup, visitedGroupIds);
            }
        }
    }
}
