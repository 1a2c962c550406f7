/*
 * Tests external identity sync using a source held in memory lists instead of a directory.
 * SourceUser and SourceGroup implement the external user and group interfaces with mutable fields,
 * so the test can change the source between runs. ListSyncService serves those lists in full, or
 * filtered by modification date for differential runs. The test wires it as a Spring bean, runs a
 * full sync, removes a user and syncs again, changes a user for a differential sync, then adds a
 * group with no member list. After each run it checks the stored users, groups, memberships,
 * tenant-admin capability and sync log entries.
 */
package com.welvaren.service.idm;

import static org.assertj.core.api.Assertions.assertThat;

import com.welvaren.AbstractIntegrationTest;
import com.welvaren.api.idm.AbstractExternalIdmSourceSyncService;
import com.welvaren.content.storage.api.ContentStorage;
import com.welvaren.domain.idm.Group;
import com.welvaren.domain.idm.SyncLogEntry;
import com.welvaren.domain.idm.User;
import com.welvaren.domain.idm.UserStatus;
import com.welvaren.domain.sync.ExternalIdmGroup;
import com.welvaren.domain.sync.ExternalIdmQueryResult;
import com.welvaren.domain.sync.ExternalIdmUser;
import com.welvaren.repository.idm.SyncLogEntryRepository;
import com.welvaren.service.api.GroupService;
import com.welvaren.service.api.UserGroupService;
import com.welvaren.service.api.UserService;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.data.domain.PageRequest;

class ExternalIdmSyncTest extends AbstractIntegrationTest {

    /**
     * The stored external id is the bare id ("ann"), while getOriginalSrcId gives "uid=ann", which
     * is the form the tenant-admin identifiers use; email and first name are derived from the id.
     */
    static class SourceUser implements ExternalIdmUser {
        String id;
        String lastName;
        Date modified;

        SourceUser(String id, String lastName, Date modified) {
            this.id = id;
            this.lastName = lastName;
            this.modified = modified;
        }

        public String getId() { return id; }
        public String getOriginalSrcId() { return "uid=" + id; }
        public String getEmail() { return id + "@sync.example.com"; }
        public String getFirstName() { return id; }
        public String getLastName() { return lastName; }
        public String getPassword() { return null; }
        public Date getLastModifiedTimeStamp() { return modified; }
    }

    /**
     * Groups are looked up after sync by "cn=" plus the name, and child groups become stored
     * parent links.
     */
    static class SourceGroup implements ExternalIdmGroup {
        String name;
        Date modified;
        List<SourceUser> users = new ArrayList<>();
        List<SourceGroup> childGroups = new ArrayList<>();

        SourceGroup(String name, Date modified) {
            this.name = name;
            this.modified = modified;
        }

        public String getOriginalSrcId() { return "cn=" + name; }
        public String getName() { return name; }
        public Date getLastModifiedTimeStamp() { return modified; }
        public List<SourceUser> getUsers() { return users; }
        public List<SourceGroup> getChildGroups() { return childGroups; }
    }

    /** A user source kept in lists; ann is named as tenant admin. */
    static class ListSyncService extends AbstractExternalIdmSourceSyncService {
        /**
         * These lists are returned live, so changes made by the test between sync calls are seen
         * by the next run.
         */
        List<SourceUser> users = new ArrayList<>();
        List<SourceGroup> groups = new ArrayList<>();

        protected String getIdmType() { return "list"; }
        protected boolean isFullSyncEnabled(Long tenantId) { return true; }
        protected boolean isDifferentialSyncEnabled(Long tenantId) { return true; }

        protected ExternalIdmQueryResult getAllUsersAndGroupsWithResolvedMembers(Long tenantId) {
            return new ExternalIdmQueryResult() {
                public List<SourceUser> getUsers() { return users; }
                public List<SourceGroup> getGroups() { return groups; }
            };
        }

        /**
         * after() is strict: an entry whose timestamp equals latestDate is skipped, so ann and bob
         * at t1 are left out once the log holds t1, while cid at t1+60s is returned.
         */
        protected List<SourceUser> getUsersModifiedSince(Date latestDate, Long tenantId) {
            return users.stream().filter(u -> u.modified.after(latestDate)).collect(Collectors.toList());
        }

        protected List<SourceGroup> getGroupsModifiedSince(Date latestDate, Long tenantId) {
            return groups.stream().filter(g -> g.modified.after(latestDate)).collect(Collectors.toList());
        }

        protected String[] getTenantManagerIdentifiers(Long tenantId) { return null; }
        /**
         * Only ann matches this identifier, so after a full sync she is expected in the tenant's
         * tenant-admin system group.
         */
        protected String[] getTenantAdminIdentifiers(Long tenantId) { return new String[] {"uid=ann"}; }
        protected String getScheduledFullSyncCronExpression() { return null; }
        protected String getScheduledDifferentialSyncCronExpression() { return null; }
        protected void additionalPostConstruct() { }
    }

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private UserService userService;

    @Autowired
    private GroupService groupService;

    @Autowired
    private UserGroupService userGroupService;

    @Autowired
    private SyncLogEntryRepository syncLogEntryRepository;

    @Autowired
    private ContentStorage contentStorage;

    /**
     * Asks for a page of size one holding the newest log entry; get(0) throws if no sync has been
     * logged for the tenant.
     */
    private SyncLogEntry latestLog(Long tenantId) {
        return syncLogEntryRepository.findLatestSyncLogEntry(tenantId, PageRequest.of(0, 1)).getContent().get(0);
    }

    /**
     * Reloads the group through the service each time, so membership reflects the latest sync
     * rather than the stale Group object.
     */
    private List<String> members(Group group) {
        return groupService.getGroup(group.getId(), true, false, false, false).getUsers().stream()
                .map(User::getExternalId).collect(Collectors.toList());
    }

    @Test
    void fullAndDifferentialSyncBringUsersGroupsAndMembershipsFromTheSource() throws Exception {
        Long tenantId = tenantService.createTenant("synced", null, null, true).getId();
        ListSyncService sync = new ListSyncService();
        // The service is not a bean of the context, so its dependencies are injected and its init
        // callbacks run by hand before any sync call.
        applicationContext.getAutowireCapableBeanFactory().autowireBean(sync);
        applicationContext.getAutowireCapableBeanFactory().initializeBean(sync, "listSyncService");

        // Every source entry starts with this one timestamp, so the first log entry's timestamp is
        // expected to equal t1.
        Date t1 = new Date(1_600_000_000_000L);
        SourceUser ann = new SourceUser("ann", "A", t1);
        SourceUser bob = new SourceUser("bob", "B", t1);
        SourceUser cid = new SourceUser("cid", "C", t1);
        SourceGroup sales = new SourceGroup("sales", t1);
        SourceGroup euSales = new SourceGroup("eu-sales", t1);
        sales.users.addAll(List.of(ann, bob));
        sales.childGroups.add(euSales);
        euSales.users.add(cid);
        sync.users.addAll(List.of(bob, ann, cid)); // bob, made first, is the first member the cleanup meets
        sync.groups.add(sales);

        sync.executeFullSynchronization(tenantId);
        User storedAnn = userService.findUserByExternalId("ann");
        assertThat(storedAnn.getTenantId()).isEqualTo(tenantId);
        Group storedSales = groupService.getGroupByExternalId("cn=sales");
        Group storedEuSales = groupService.getGroupByExternalId("cn=eu-sales");
        assertThat(members(storedSales)).containsExactlyInAnyOrder("ann", "bob");
        assertThat(members(storedEuSales)).containsExactly("cid");
        // The source nesting of eu-sales under sales is stored as a parent group id.
        assertThat(storedEuSales.getParentGroupId()).isEqualTo(storedSales.getId());
        List<Group> adminGroups = groupService.getSystemGroupsWithCapability("tenant-admin", tenantId);
        // Exactly one tenant-admin system group exists for the tenant, and ann is a member of it.
        assertThat(adminGroups).hasSize(1);
        assertThat(userGroupService.isMember(storedAnn.getId(), adminGroups.get(0).getId())).isTrue();
        SyncLogEntry log = latestLog(tenantId);
        assertThat(log.getTimeStamp().getTime()).isEqualTo(t1.getTime());
        try (InputStream content = contentStorage.getContentObject(log.getContentId()).getContent()) {
            // The log's stored content is a text report holding lines for created users, created
            // groups and added capabilities.
            assertThat(new String(content.readAllBytes(), StandardCharsets.UTF_8)).contains("created-user:", "created-group:", "added-capability:");
        }

        // bob is gone from the source
        sync.users.remove(bob);
        sales.users.remove(bob);
        // A full sync marks a user missing from the source INACTIVE rather than deleting it, and
        // drops it from the group's members.
        sync.executeFullSynchronization(tenantId);
        assertThat(userService.findUserByExternalId("bob").getStatus()).isEqualTo(UserStatus.INACTIVE);
        assertThat(members(storedSales)).containsExactly("ann");

        // cid changed after the last sync
        cid.lastName = "Changed";
        // Moving the timestamp past t1 is what makes the differential query return cid.
        cid.modified = new Date(t1.getTime() + 60_000);
        sync.executeDifferentialSynchronization(tenantId);
        assertThat(userService.findUserByExternalId("cid").getLastName()).isEqualTo("Changed");
        assertThat(latestLog(tenantId).getType()).isEqualTo(AbstractExternalIdmSourceSyncService.SYNC_LOG_TYPE_DIFFERENTIAL_SYNC);
        // The log timestamp advances to the newest modification seen, here t1+60s.
        assertThat(latestLog(tenantId).getTimeStamp().getTime()).isEqualTo(cid.modified.getTime());

        // a group without members (null member list) is added after that
        SourceGroup support = new SourceGroup("support", new Date(t1.getTime() + 120_000));
        support.users = null;
        sync.groups.add(support);
        sync.executeDifferentialSynchronization(tenantId);
        assertThat(groupService.getGroupByExternalId("cn=support")).isNotNull();
        // The log timestamp moves on to support's t1+120s.
        assertThat(latestLog(tenantId).getTimeStamp().getTime()).isEqualTo(support.modified.getTime());
    }
}
