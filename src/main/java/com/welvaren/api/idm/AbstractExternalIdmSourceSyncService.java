/*
 * Keeps local users, groups and memberships in step with an external identity source, either by a
 * full sync (everything is fetched and local entries missing from the source are deactivated) or
 * by a differential sync (only items modified since the timestamp of the tenant's latest sync log
 * entry). Direct, async and cron-scheduled entry points all funnel into two synchronized internal
 * methods, which resolve a tenant, check enablement and call fullSync or differentialSync. Users
 * are written in transactional batches, then groups are written recursively with their members,
 * while one BufferedWriter collects readable lines in a temporary file. saveSyncLog then stores
 * that file and records a SyncLogEntry whose timestamp becomes the starting point of the next
 * differential sync.
 */
package com.welvaren.api.idm;

import com.welvaren.content.storage.api.ContentObject;
import com.welvaren.content.storage.api.ContentStorage;
import com.welvaren.domain.idm.Group;
import com.welvaren.domain.idm.GroupCapability;
import com.welvaren.domain.idm.GroupStatus;
import com.welvaren.domain.idm.SyncLogEntry;
import com.welvaren.domain.idm.User;
import com.welvaren.domain.idm.UserStatus;
import com.welvaren.domain.sync.ExternalIdmGroup;
import com.welvaren.domain.sync.ExternalIdmQueryResult;
import com.welvaren.domain.sync.ExternalIdmUser;
import com.welvaren.repository.idm.GroupCapabilityRepository;
import com.welvaren.repository.idm.SyncLogEntryRepository;
import com.welvaren.service.api.GroupService;
import com.welvaren.service.api.UserGroupService;
import com.welvaren.service.api.UserService;
import com.welvaren.service.idm.TenantService;
import com.welvaren.service.license.LicenseService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.env.Environment;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Abstract class that should be used when implementing an external IDM sync service.
 */
public abstract class AbstractExternalIdmSourceSyncService implements ExternalIdmSourceSyncService {

  private static final Logger logger = LoggerFactory.getLogger(AbstractExternalIdmSourceSyncService.class);

  /**
   * Values stored in SyncLogEntry.type; whether any entry of the initial type exists decides if a
   * non-forced full sync runs at all.
   */
  public static final String SYNC_LOG_TYPE_FULL_SYNC = "full-sync";
  public static final String SYNC_LOG_TYPE_INITIAL_SYNC = "initial-ldap-sync";
  public static final String SYNC_LOG_TYPE_DIFFERENTIAL_SYNC = "differential-sync";

  /**
   * Prefixes for the lines written into a run's sync log file; writeToSyncLog ends every line with
   * the platform line separator.
   */
  public static final String LOG_TYPE_CREATED_GROUP = "created-group:";
  public static final String LOG_TYPE_CREATED_USER = "created-user:";
  public static final String LOG_TYPE_ADDED_CAPABILITY = "added-capability:";
  public static final String LOG_TYPE_ADDED_USER_TO_GROUP = "added-user-to-group:";
  public static final String LOG_TYPE_USER_UPDATED = "updated-user:";
  public static final String LOG_TYPE_GROUP_UPDATED = "updated-group:";
  public static final String LOG_TYPE_GROUP_MEMBERSHIP = "deleted-membership:";
  public static final String LOG_TYPE_USER_DEACTIVATED = "deactivated-user:";
  public static final String LOG_TYPE_GROUP_DEACTIVATED = "deactivated-group:";
  public static final String LOG_TYPE_TX_ROLLBACK_USER = "tx-rollback-user:";
  public static final String LOG_TYPE_TX_ROLLBACK_GROUP = "tx-rollback-group:";

  /**
   * Read once from the JVM, so sync log files use the host's line endings.
   */
  private static final String lineSeparator = System.getProperty("line.separator");

  @Autowired
  protected Environment env;

  /**
   * Most collaborators are optional injections, so a missing bean only surfaces as a
   * NullPointerException when a method that uses it runs; contentStorage is the one that
   * saveSyncLog checks for null before storing the log content.
   */
  @Autowired(required = false)
  protected ObjectMapper objectMapper;

  @Autowired(required = false)
  protected SyncLogEntryRepository syncLogEntryRepository;

  @Autowired(required = false)
  protected TenantService tenantService;

  @Autowired(required = false)
  protected UserService userService;

  @Autowired(required = false)
  protected GroupService groupService;

  @Autowired(required = false)
  protected GroupCapabilityRepository groupCapabilityRepository;

  @Autowired(required = false)
  protected UserGroupService userGroupService;

  /**
   * Used only by the async* methods; each call submits one Runnable, so the caller returns before
   * the sync starts and never sees its exceptions.
   */
  @Qualifier("asyncThreadPoolExecutor")
  @Autowired(required = false)
  protected AsyncTaskExecutor taskExecutor;

  @Qualifier("taskScheduler")
  @Autowired(required = false)
  protected TaskScheduler taskScheduler;

  /**
   * Each batch of users, and each group with its memberships, runs in its own transaction from
   * this template, so a rollback covers only that unit and not the whole sync.
   */
  @Autowired(required = false)
  @Qualifier("activitiTransactionTemplate")
  protected TransactionTemplate transactionTemplate;

  @Autowired(required = false)
  protected ContentStorage contentStorage;

  @Autowired(required = false)
  protected LicenseService licenseService;

  /**
   * When true, findUserByExternalId looks users up case-insensitively, which affects both the
   * create-or-update decision in handleUser and membership resolution in
   * handleUserMembershipsForGroup.
   */
  protected boolean ignoreUserIdCase = false;
  /**
   * When true, a group is matched by external id plus parent id, so one external group under two
   * parents yields two local groups. When false, it is matched by external id alone and, if its
   * timestamp changed, moved under the parent being processed.
   */
  protected boolean allowMultiGroupParents = true;
  /**
   * Users per transaction in handleUsers; for example, 12 users with size 5 give batches of 5, 5
   * and 2.
   */
  protected Integer dbInsertBatchSize = 5;
  /**
   * Page size used by checkForDeletedUsers when it scans local users page by page.
   */
  protected Integer dbQueryBatchSize = 100;

  /**
   * @return the name of the external identity type, this will be used for logging purposes
   */
  protected abstract String getIdmType();

  /**
   * Decides if full sync should be performed for this tenant.
   * 
   * @param tenantId
   *          the tenantId for which to check (if not null)
   * 
   * @return true to perform full sync immediately, false otherwise
   */
  protected abstract boolean isFullSyncEnabled(Long tenantId);

  /**
   * Decides if differential sync should be performed for this tenant.
   * 
   * @param tenantId
   *          the tenantId for which to check (if not null)
   * 
   * @return true to perform differential sync immediately, false otherwise
   */
  protected abstract boolean isDifferentialSyncEnabled(Long tenantId);

  /**
   * @param tenantId
   * 
   * @return the complete list of users and groups of the external IDM source.
   */
  protected abstract ExternalIdmQueryResult getAllUsersAndGroupsWithResolvedMembers(Long tenantId);

  /**
   * @return the list of users in the external IDM source that have been modified since the latest date.
   */
  protected abstract List<? extends ExternalIdmUser> getUsersModifiedSince(Date latestDate, Long tenantId);

  /**
   * @return the list of groups in the external IDM source that have been modified since the latest date.
   */
  protected abstract List<? extends ExternalIdmGroup> getGroupsModifiedSince(Date latestDate, Long tenantId);

  /**
   * @return the list of IDM identifiers that are used for tenant manager rights
   */
  protected abstract String[] getTenantManagerIdentifiers(Long tenantId);

  /**
   * @return the list of IDM identifiers that are used for tenant administration rights
   */
  protected abstract String[] getTenantAdminIdentifiers(Long tenantId);

  /**
   * @return the cron expression to schedule the full LDAP synchronization, return null if no full synchronization should be scheduled
   */
  protected abstract String getScheduledFullSyncCronExpression();

  /**
   * @return the cron expression to schedule the differential LDAP synchronization, return null if no differential synchronization should be scheduled
   */
  protected abstract String getScheduledDifferentialSyncCronExpression();

  /**
   * Called at the start of the postConstruct of this {@link AbstractExternalIdmSourceSyncService}, before the synchronizations are scheduled.
   * Can be used to read specific IDM properties on startup for example.
   */
  protected abstract void additionalPostConstruct();

  @PostConstruct
  public void postConstruct() {

    // Runs before setupScheduledSynchronization, so properties loaded here are already set when
    // the cron-expression getters are called.
    additionalPostConstruct();

    // Scheduling full or differential sync job, if configured
    setupScheduledSynchronization();
  }

  /**
   * Schedules each job only when its cron expression is non-empty. Scheduled runs pass a null
   * tenant, so they always work on the default tenant.
   */
  protected void setupScheduledSynchronization() {
    String fullSyncCronExpression = getScheduledFullSyncCronExpression();
    if (StringUtils.isNotEmpty(fullSyncCronExpression)) {

      taskScheduler.schedule(new Runnable() {

        @Override
        public void run() {
          // force=true makes the scheduled full sync run even when an initial-sync log entry
          // already exists.
          internalExecuteFullSynchronization(true, null);
        }
      }, new CronTrigger(fullSyncCronExpression));
    }

    String differentialSyncCronExpression = getScheduledDifferentialSyncCronExpression();
    if (StringUtils.isNotEmpty(differentialSyncCronExpression)) {

      taskScheduler.schedule(new Runnable() {

        @Override
        public void run() {
          internalExecuteDifferentialSynchronization(null);
        }
      }, new CronTrigger(differentialSyncCronExpression));
    }
  }

  /**
   * Takes the first row of getAllTenants and reads its first column as the tenant id. With no
   * tenants it returns null, and that null is passed on to the enablement checks and source
   * queries.
   */
  protected Long determineDefaultTenantId() {
    List<Object[]> tenants = tenantService.getAllTenants();
    Long tenantId = null;
    if (tenants.size() >= 1) {
      tenantId = (Long) tenants.get(0)[0];
    }
    return tenantId;
  }

  @Override
  public void executeFullSynchronization(final Long tenantId) {
    internalExecuteFullSynchronization(true, tenantId);
  }

  @Override
  public void asyncExecuteFullSynchronization(final Long tenantId) {
    taskExecutor.execute(new Runnable() {

      @Override
      public void run() {
        internalExecuteFullSynchronization(true, tenantId);
      }
    });
  }

  /**
   * Passes force=false, so the run only does work while no initial-sync log entry exists yet.
   */
  @Override
  public void asyncExecuteFullSynchronizationIfNeeded(final Long tenantId) {
    taskExecutor.execute(new Runnable() {

      @Override
      public void run() {
        internalExecuteFullSynchronization(false, tenantId);
      }
    });
  }

  /**
   * Synchronized on this instance, so a full run and a differential run never overlap; a
   * concurrent request blocks until the current run ends. Exceptions from the sync are logged and
   * swallowed, so callers and the scheduler never see them.
   */
  protected synchronized void internalExecuteFullSynchronization(boolean force, Long tenantId) {
    Long tenantIdToUse = tenantId;
    if (tenantIdToUse == null) {
      tenantIdToUse = determineDefaultTenantId();
    }

    if (!isFullSyncEnabled(tenantIdToUse)) {
      return;
    }

    try {
      // Queried by type only, with no tenant argument, so an initial-sync entry recorded for any
      // tenant counts here.
      List<SyncLogEntry> intialSyncLogEntries = syncLogEntryRepository.findByType(SYNC_LOG_TYPE_INITIAL_SYNC);

      boolean initialSync = intialSyncLogEntries.size() == 0;
      if (initialSync) {
        logger.info("No initial " + getIdmType() + " sync info found. Executing full synchronization.");
      }

      // No initial entry: runs and is recorded as initial-sync. An entry exists and force is set:
      // runs and is recorded as full-sync. An entry exists and force is not set: nothing happens.
      if (initialSync || force) {
        logger.info("Starting full " + getIdmType() + " synchronization");
        fullSync(initialSync, tenantIdToUse);
      }

    } catch (Exception e) {
      logger.error("Exception while executing full " + getIdmType() + " sync", e);
    }
  }

  @Override
  public void executeDifferentialSynchronization(final Long tenantId) {
    internalExecuteDifferentialSynchronization(tenantId);
  }

  @Override
  public void asyncExecuteDifferentialSynchronization(final Long tenantId) {
    taskExecutor.execute(new Runnable() {

      @Override
      public void run() {
        internalExecuteDifferentialSynchronization(tenantId);
      }
    });
  }

  /**
   * Resumes from the timestamp of the tenant's latest sync log entry; without any entry it only
   * logs, because a full sync must run first.
   */
  protected synchronized void internalExecuteDifferentialSynchronization(Long tenantId) {
    Long tenantIdToUse = tenantId;
    if (tenantIdToUse == null) {
      tenantIdToUse = determineDefaultTenantId();
    }

    if (!isDifferentialSyncEnabled(tenantIdToUse)) {
      return;
    }

    logger.info("Starting differential " + getIdmType() + " synchronization");
    try {

      // Page 0 of size 1 limits the result to the single latest entry.
      Page<SyncLogEntry> result = syncLogEntryRepository.findLatestSyncLogEntry(tenantIdToUse, PageRequest.of(0, 1));
      if (!result.hasContent()) {
        result = syncLogEntryRepository.findLatestSyncLogEntry(tenantIdToUse, PageRequest.of(0, 1));
      }

      if (result.hasContent()) {
        SyncLogEntry latestSyncLogEntry = result.getContent().get(0);
        logger.info("Last synchronization was dated {}. Doing a differential synchronization starting from that date.", latestSyncLogEntry.getTimeStamp());

        // This timestamp is the newest source modification time recorded by the previous run (see
        // saveSyncLog), not the time that run executed.
        differentialSync(latestSyncLogEntry.getTimeStamp(), tenantIdToUse);
      } else {
        logger.info("No previous synchronization found. A full synchronization must first be executed before a differential synchronization.");
      }
    } catch (Exception e) {
      logger.error("Exception while executing differential " + getIdmType() + " sync", e);
    }
  }

  /**
   * Users are written first so that group memberships can find them. Deletions are checked last,
   * against the complete source lists. A RuntimeException discards the log file and is rethrown,
   * so no SyncLogEntry is saved for a failed run.
   */
  protected void fullSync(boolean initial, Long tenantId) {
    Long tenantIdToUse = tenantId;
    if (tenantIdToUse == null) {
      tenantIdToUse = determineDefaultTenantId();
    }

    logger.info("Starting to process the " + getIdmType() + " users and groups.");
    ExternalIdmQueryResult queryResult = getAllUsersAndGroupsWithResolvedMembers(tenantIdToUse);
    List<? extends ExternalIdmGroup> allGroups = queryResult.getGroups();
    List<? extends ExternalIdmUser> allUsers = queryResult.getUsers();

    logger.info("Found {} groups and {} users in {}", allGroups.size(), allUsers.size(), getIdmType());

    File tempSyncLogFile = null;
    BufferedWriter syncLogWriter = null;
    try {
      // If either step fails, syncLogWriter stays null. writeToSyncLog then drops every line, and
      // saveSyncLog records no SyncLogEntry, so an initial sync is still seen as not done and a
      // differential start date does not advance.
      tempSyncLogFile = createSyncLogTempFile();
      syncLogWriter = createSyncLogTempFileWriter(tempSyncLogFile);
    } catch (IOException e) {
      logger.warn("Could not create temporary file for IDM sync log. The sync will still happen, but no log will be written", e);
    }

    try {
      // First we add and update all users
      if (allUsers != null && allUsers.size() > 0) {
        handleUsers(allUsers, tenantIdToUse, syncLogWriter);
      }
      // Then we add all groups and memberships
      handleGroupsWithMembersIncluded(allGroups, tenantIdToUse, syncLogWriter);

      logger.info("All groups and users processed. Checking for deleted users");
      // Check if there are any users that have been deleted since the last sync and deactivate them
      checkForDeletedUsers(allUsers, tenantIdToUse, syncLogWriter);

      // Group ids are collected from the whole tree, child groups included, before being compared
      // with the local functional groups.
      logger.info("All groups and users processed. Checking for deleted groups");
      // Same for deleted groups
      checkForDeletedGroups(allGroups, tenantIdToUse, syncLogWriter);
    } catch (RuntimeException e) {
      discardSyncLog(syncLogWriter, tempSyncLogFile);
      throw e;
    }

    logger.info(getIdmType() + " full sync completed. Writing sync log");

    saveSyncLog(tenantIdToUse, initial ? SYNC_LOG_TYPE_INITIAL_SYNC : SYNC_LOG_TYPE_FULL_SYNC, syncLogWriter, tempSyncLogFile, allGroups, allUsers);
  }

  /**
   * Handles only additions and updates; nothing is deactivated here, because the source returns
   * only what changed.
   */
  protected void differentialSync(Date latestDate, Long tenantId) {
    Long tenantIdToUse = tenantId;
    if (tenantIdToUse == null) {
      tenantIdToUse = determineDefaultTenantId();
    }

    File tempSyncLogFile = null;
    BufferedWriter syncLogWriter = null;
    try {
      tempSyncLogFile = createSyncLogTempFile();
      syncLogWriter = createSyncLogTempFileWriter(tempSyncLogFile);
    } catch (IOException e) {
      logger.warn("Could not create temporary file for IDM sync log. The sync will still happen, but no log will be written", e);
    }

    List<? extends ExternalIdmUser> modifiedUsers;
    List<? extends ExternalIdmGroup> groupsWithMembersResult;
    try {
      // 1. Check for new or modified users
      modifiedUsers = getUsersModifiedSince(latestDate, tenantIdToUse);
      handleUsers(modifiedUsers, tenantIdToUse, syncLogWriter);

      // 2. Check for new or modified groups
      groupsWithMembersResult = getGroupsModifiedSince(latestDate, tenantIdToUse);
      // Members of modified groups go through handleUsers before the groups themselves, so users
      // not returned by getUsersModifiedSince are created or updated before memberships are
      // resolved.
      for (ExternalIdmGroup group : groupsWithMembersResult) {
        if (group.getUsers() != null) {
          handleUsers(group.getUsers(), tenantIdToUse, syncLogWriter);
        }
      }
      handleGroupsWithMembersIncluded(groupsWithMembersResult, tenantIdToUse, syncLogWriter);
    } catch (RuntimeException e) {
      discardSyncLog(syncLogWriter, tempSyncLogFile);
      throw e;
    }

    // Only the modified users and top-level modified groups feed the timestamp, so if nothing
    // changed no entry is saved and the next run starts from the same date.
    saveSyncLog(tenantIdToUse, SYNC_LOG_TYPE_DIFFERENTIAL_SYNC, syncLogWriter, tempSyncLogFile, groupsWithMembersResult, modifiedUsers);
  }

  /**
   * Fills the batch and flushes it when it reaches dbInsertBatchSize. With 12 users and size 5, it
   * flushes after indices 4 and 9 (logging 5/12 and 10/12), then the trailing 2 users after the
   * loop. The list is cleared only after the batch's transaction has completed.
   */
  protected void handleUsers(List<? extends ExternalIdmUser> users, final Long tenantIdToUse, final BufferedWriter syncLogWriter) {
    List<ExternalIdmUser> batch = new ArrayList<>(dbInsertBatchSize);
    for (int userIndex = 0; userIndex < users.size(); userIndex++) {

      ExternalIdmUser user = users.get(userIndex);
      batch.add(user);

      // dbInsertBatchSize is unboxed here; since the size is at least 1 after the add, a value of
      // 0 or less never matches and all users end up in the single batch after the loop.
      if (batch.size() == dbInsertBatchSize) {
        insertBatchOfUsers(batch, tenantIdToUse, syncLogWriter);
        batch.clear();

        logger.info("Processed {}/{} users.", userIndex + 1, users.size());
      }
    }

    if (batch.size() > 0) {
      insertBatchOfUsers(batch, tenantIdToUse, syncLogWriter);
    }

    logger.info("Finished processing {} users", users.size());
  }

  /**
   * Registers the user transaction synchronization before handling any user, so it receives the
   * completion callbacks of this batch's transaction. The same list object is later cleared and
   * reused by handleUsers.
   */
  protected void insertBatchOfUsers(final List<ExternalIdmUser> batchOfUsers, final Long tenantIdToUse, final BufferedWriter syncLogWriter) {
    transactionTemplate.execute(new TransactionCallback<Void>() {

      @Override
      public Void doInTransaction(TransactionStatus status) {
        TransactionSynchronizationManager.registerSynchronization(new ExternalIdmUserTransactionSynchronization(batchOfUsers, syncLogWriter));

        for (ExternalIdmUser userInBatch : batchOfUsers) {
          handleUser(userInBatch, tenantIdToUse, syncLogWriter);
        }
        return null;
      }
    });
  }

  /**
   * Creates or updates a local user keyed on the external id, and returns null when the id is
   * missing or an exception occurs. An existing user is rewritten only when its stored sync epoch
   * differs from the source modification time: stored 1000 and source 1000 means no write, while
   * source 2000 overwrites every field and stores 2000.
   */
  protected User handleUser(ExternalIdmUser externalSrcUser, Long tenantId, BufferedWriter syncLogWriter) {
    try {
      String originalSrc = externalSrcUser.getOriginalSrcId();
      String userId = externalSrcUser.getId();

      String email = externalSrcUser.getEmail();
      String firstName = externalSrcUser.getFirstName();
      String lastName = externalSrcUser.getLastName();
      String password = externalSrcUser.getPassword();

      if (userId == null) {
        logger.warn("Error while handling user [email={}, firstName={}, lastName={}] - null userId provided. User will not be synced.", email, firstName, lastName);
        return null;
      }

      User user = findUserByExternalId(userId);

      if (user != null) {
        // Update user, if needed

        if (user.getLastSyncTimeStampEpoch() == null || !user.getLastSyncTimeStampEpoch().equals(externalSrcUser.getLastModifiedTimeStamp().getTime())) {
          user.setEmail(email);
          user.setFirstName(firstName);
          user.setLastName(lastName);
          user.setTenantId(tenantId);
          user.setExternalId(userId);
          user.setLastSyncTimeStamp(externalSrcUser.getLastModifiedTimeStamp());
          user = userService.save(user);

          // The password is changed after the save, using the saved user's id, and only when the
          // source supplies one.
          if (password != null) {
            userService.changePassword(user.getId(), password);
          }

          writeToSyncLog(syncLogWriter, LOG_TYPE_USER_UPDATED + userId + " properties were changed.");
        }

      } else { // Create user

        // Chooses the creation overload by whether the source supplies a password.
        if (password == null) {
          user = userService.createNewUserFromExternalStore(email, firstName, lastName, tenantId, userId, originalSrc, externalSrcUser.getLastModifiedTimeStamp());
        } else {
          user = userService.createNewUserFromExternalStore(email, firstName, lastName, password, tenantId, userId, originalSrc, externalSrcUser.getLastModifiedTimeStamp());
        }

        writeToSyncLog(syncLogWriter, LOG_TYPE_CREATED_USER + " created user " + firstName + " " + lastName + " (email=" + email + ") (dn=" + originalSrc + ")");
      }

      // Update the user membership of admin and manager groups, where needed
      if (user != null) {
        checkUserForAdminRights(externalSrcUser, user, tenantId, syncLogWriter);
      }

      return user;

    } catch (Exception e) {
      // Failures are logged at info level and swallowed. The user then stays missing locally, and
      // handleUserMembershipsForGroup skips its memberships with a warning.
      logger.info("Error while handling user. Could not handle user correctly, user might not have been created.", e);
      return null;
    }
  }

  /**
   * The manager capability is checked only under a multi-tenant license; the admin capability is
   * always checked. Returns true if the user was added to either group.
   */
  protected boolean checkUserForAdminRights(ExternalIdmUser externalIdmSourceUser, User user, Long tenantId, BufferedWriter syncLogWriter) {
    boolean userAddedToManagerGroup = false;
    if (licenseService.isMultiTenant()) {
      userAddedToManagerGroup = addUserToGroupWithCapability(externalIdmSourceUser, user, getTenantManagerIdentifiers(tenantId), "tenant-mgmt", "tenant-managers", syncLogWriter);
    }
    boolean userAddedToAdminGroup = addUserToGroupWithCapability(externalIdmSourceUser, user, getTenantAdminIdentifiers(tenantId), "tenant-admin", "tenant-admins", syncLogWriter);

    return userAddedToManagerGroup || userAddedToAdminGroup;
  }

  /**
   * Matches each identifier exactly against the user's originalSrcId. On a match, it reuses the
   * tenant's system group with this capability whose capability set has exactly one entry, or
   * creates one. isMember keeps duplicate identifiers from adding the membership twice.
   */
  protected boolean addUserToGroupWithCapability(ExternalIdmUser externalIdmSourceUser, User user, String[] identifiers, String capability, String groupName, BufferedWriter syncLogWriter) {
    if (identifiers == null || identifiers.length == 0) {
      return false;
    }

    boolean userAddedToGroup = false;
    for (String identifier : identifiers) {
      if (identifier.equals(externalIdmSourceUser.getOriginalSrcId())) {

        Group group = null;
        List<Group> groups = groupService.getSystemGroupsWithCapability(capability, user.getTenantId());
        if (groups.size() > 0) {
          for (Group g : groups) {
            // A system group that carries this capability together with others is passed over, so
            // extra capabilities are never granted through this path.
            if (g.getCapabilities().size() == 1) {
              // this is a group with only the capability.
              group = g;
              break;
            }
          }
        }

        if (group == null) {
          // no group with capability, create one
          group = new Group();
          group.setTenantId(user.getTenantId());
          group.setName(groupName);
          // system group
          group.setType(Group.TYPE_SYSTEM_GROUP);
          group.setUsers(new HashSet<>(1));

          // The capability row is saved before the group that references it.
          GroupCapability groupCapability = new GroupCapability();
          groupCapability.setName(capability);
          groupCapabilityRepository.save(groupCapability);

          Set<GroupCapability> capabilities = new HashSet<GroupCapability>();
          capabilities.add(groupCapability);

          group.setCapabilities(capabilities);

          groupService.save(group);
        }

        boolean isUserAlreadyPartOfGroup = userGroupService.isMember(user.getId(), group.getId());
        if (!isUserAlreadyPartOfGroup) {
          userGroupService.save(user.getId(), group.getId());
          writeToSyncLog(syncLogWriter, LOG_TYPE_ADDED_CAPABILITY + " added capability " + capability + " to user " + identifier);
          userAddedToGroup = true;
        }
      }
    }

    return userAddedToGroup;
  }

  /**
   * Handles top-level groups with no parent; child groups are reached through recursion and are
   * not counted in the progress log, which fires every 100 groups (for 250 groups it logs 100/250
   * and 200/250).
   */
  protected void handleGroupsWithMembersIncluded(List<? extends ExternalIdmGroup> allGroups, Long tenantIdToUse, BufferedWriter syncLogWriter) {
    for (int groupIndex = 0; groupIndex < allGroups.size(); groupIndex++) {
      handleGroupWithMembers(allGroups.get(groupIndex), null, tenantIdToUse, syncLogWriter);

      if ((groupIndex + 1) % 100 == 0) {
        logger.info("Processed {}/{} groups.", groupIndex + 1, allGroups.size());
      }
    }

    logger.info("Finished processing {} groups and its members.", allGroups.size());
  }

  // Imports the group with its memberships, then recursively its child groups
  protected void handleGroupWithMembers(final ExternalIdmGroup externalSourceGroup, final Long parentGroupId, final Long tenantId, final BufferedWriter syncLogWriter) {

    // Filled inside the first transaction and read in the second: the local ids of every user
    // confirmed as a member of this group.
    final Set<Long> groupMemberIds = new HashSet<>();

    // The first transaction creates or updates the group and adds its memberships, with the group
    // synchronization registered for its completion.
    final Group group = transactionTemplate.execute(new TransactionCallback<Group>() {

      @Override
      public Group doInTransaction(TransactionStatus status) {
        TransactionSynchronizationManager.registerSynchronization(new ExternalIdmGroupTransactionSynchronization(externalSourceGroup, syncLogWriter));

        Group group = handleGroup(externalSourceGroup, parentGroupId, tenantId, syncLogWriter);

        if (group != null && externalSourceGroup.getUsers() != null) {
          groupMemberIds.addAll(handleUserMembershipsForGroup(externalSourceGroup.getUsers(), group, tenantId, syncLogWriter));
        }

        return group;
      }
    });

    // Membership cleanup
    if (group != null && groupMemberIds != null && groupMemberIds.size() > 0) {
      transactionTemplate.execute(new TransactionCallback<Void>() {

        @Override
        public Void doInTransaction(TransactionStatus status) {
          // Reloads the group with its users in a new transaction so it sees the memberships
          // committed above.
          Group groupWithUsers = groupService.getGroup(group.getId(), true, false, false, false);
          if (groupWithUsers.getUsers() != null && groupWithUsers.getUsers().size() > 0) {
            for (User originalGroupMember : groupWithUsers.getUsers()) {
              // Only members with an external id are removed, so locally created users added to a
              // synced group keep their membership.
              if (originalGroupMember.getExternalId() != null && !groupMemberIds.contains(originalGroupMember.getId())) {
                // delete membership
                groupService.deleteUserFromGroup(groupWithUsers, originalGroupMember);
                writeToSyncLog(syncLogWriter, LOG_TYPE_GROUP_MEMBERSHIP + " removed membership of " + originalGroupMember.getExternalId() + " from group " + groupWithUsers.getName());
              }
            }
          }
          return null;
        }
      });
    }

    // Recurses depth-first with this group as parent. A group that failed (null) skips its whole
    // subtree.
    if (group != null && externalSourceGroup.getChildGroups() != null) {
      for (ExternalIdmGroup childGroup : externalSourceGroup.getChildGroups()) {
        handleGroupWithMembers(childGroup, group.getId(), tenantId, syncLogWriter);
      }
    }
  }

  /**
   * Looks up the existing group according to allowMultiGroupParents. It updates the group only
   * when the stored sync epoch differs from the source modification time, and returns null if any
   * exception occurs.
   */
  protected Group handleGroup(ExternalIdmGroup externalGroup, Long parentGroupId, Long tenantId, BufferedWriter syncLogWriter) {
    try {
      String originalSrcId = externalGroup.getOriginalSrcId();
      String groupName = externalGroup.getName();

      Group group = null;
      if (allowMultiGroupParents) {
        group = groupService.findByExternalIdAndParentGroupId(originalSrcId, parentGroupId);
      } else {
        group = groupService.getGroupByExternalId(originalSrcId);
      }

      if (group != null) {
        if (group.getLastSyncTimeStampEpoch() == null || !group.getLastSyncTimeStampEpoch().equals(externalGroup.getLastModifiedTimeStamp().getTime())) {
          // Check if the group changed
          group.setName(externalGroup.getName());
          group.setTenantId(tenantId);
          // functional group
          group.setType(Group.TYPE_FUNCTIONAL_GROUP);

          // A changed parent is loaded only when the id differs from the current one; a null
          // parentGroupId makes the group top-level.
          if (parentGroupId != null) {
            if (!Objects.equals(parentGroupId, group.getParentGroupId())) {
              Group parentGroup = groupService.getGroup(parentGroupId);
              group.setParent(parentGroup);
            }

          } else {
            group.setParent(null);
          }

          group.setLastSyncTimeStamp(externalGroup.getLastModifiedTimeStamp());

          writeToSyncLog(syncLogWriter, LOG_TYPE_GROUP_UPDATED + " found existing group in database with dn " + originalSrcId + " that has changes. Updated its values.");
          group = groupService.save(group);
        }

      } else {
        group = groupService.createGroupFromExternalStore(groupName, tenantId, 1, parentGroupId, originalSrcId, externalGroup.getLastModifiedTimeStamp());
        writeToSyncLog(syncLogWriter, LOG_TYPE_CREATED_GROUP + " created group " + groupName);
      }

      return group;

    } catch (Exception e) {
      logger.info("Error while handling group. Could not handle group correctly, user might not have been created.", e);
      return null;
    }
  }

  /**
   * Returns the local ids of all matched users, including those already members (addUserToGroup
   * returned false), so the cleanup step does not remove them.
   */
  protected Set<Long> handleUserMembershipsForGroup(List<? extends ExternalIdmUser> groupUsers, Group group, Long tenantId, BufferedWriter syncLogWriter) {
    Set<Long> groupMemberIds = new HashSet<>(groupUsers.size());
    for (ExternalIdmUser groupUser : groupUsers) {
      User user = findUserByExternalId(groupUser.getId());

      if (user != null) {
        boolean added = groupService.addUserToGroup(group, user);

        if (added) {
          writeToSyncLog(syncLogWriter, LOG_TYPE_ADDED_USER_TO_GROUP + " created group membership of user " + groupUser.getOriginalSrcId() + " for group " + group.getName());
        }

        groupMemberIds.add(user.getId());
      } else {
        logger.warn("User " + groupUser.getOriginalSrcId() + " was not created! Membership for group " + group.getName() + " was not created");
      }
    }

    return groupMemberIds;
  }

  // Check if there are any users that have been deleted since the last sync and deactivate them
  protected void checkForDeletedUsers(List<? extends ExternalIdmUser> allUsers, Long tenantId, BufferedWriter syncLogWriter) {

    // Source ids are compared exactly as stored with each local external id.
    Set<String> userIds = new HashSet<>();
    for (ExternalIdmUser externalIdmUser : allUsers) {
      userIds.add(externalIdmUser.getId());
    }

    // Pages through local users from page 0 until an empty or null page; 250 users with size 100
    // give pages of 100, 100 and 50, then an empty page stops the loop.
    int currentPage = 0;
    List<User> users = userService.getAllUsers(currentPage, dbQueryBatchSize, tenantId);
    while (users != null && users.size() > 0) {
      for (User user : users) {

        // Only externally sourced users that are not already inactive are deactivated, so a rerun
        // does not log them again.
        if (user.getExternalId() != null && !userIds.contains(user.getExternalId()) && !UserStatus.INACTIVE.equals(user.getStatus())) {
          userService.deactivateAccount(user.getId());
          writeToSyncLog(syncLogWriter, LOG_TYPE_USER_DEACTIVATED + user.getExternalId() + " (" + user.getEmail() + ")");
        }
      }

      currentPage++;
      users = userService.getAllUsers(currentPage, dbQueryBatchSize, tenantId);
    }
  }

  // Same for deleted groups
  protected void checkForDeletedGroups(List<? extends ExternalIdmGroup> allGroups, Long tenantId, BufferedWriter syncLogWriter) {
    // Ids come from originalSrcId and are compared with each local group's external id.
    Set<String> groupIds = new HashSet<>();
    collectGroupIds(allGroups, groupIds);

    // Only functional groups are checked, so the system capability groups created by
    // addUserToGroupWithCapability are never removed here.
    List<Group> groups = groupService.getFunctionalGroups(tenantId);
    for (Group group : groups) {
      if (group.getExternalId() != null && !groupIds.contains(group.getExternalId()) && !GroupStatus.INACTIVE.equals(group.getStatus())) {
        groupService.deleteGroup(group.getId());
        writeToSyncLog(syncLogWriter, LOG_TYPE_GROUP_DEACTIVATED + group.getExternalId() + " (" + group.getName() + ")");
      }
    }
  }

  /**
   * Walks the tree depth-first; the set collapses groups that appear more than once.
   */
  protected void collectGroupIds(List<? extends ExternalIdmGroup> groups, Set<String> collectedIds) {
    for (ExternalIdmGroup externalIdmGroup : groups) {
      collectedIds.add(externalIdmGroup.getOriginalSrcId());

      if (externalIdmGroup.getChildGroups() != null && externalIdmGroup.getChildGroups().size() > 0) {
        collectGroupIds(externalIdmGroup.getChildGroups(), collectedIds);
      }
    }
  }

  /**
   * Always closes the writer and deletes the temp file. An entry is saved only when a writer
   * existed and the lists hold at least one user or group.
   */
  protected void saveSyncLog(Long tenantId, String syncLogType, BufferedWriter syncLogWriter, File tempSyncLogFile, List<? extends ExternalIdmGroup> allGroups,
      List<? extends ExternalIdmUser> allUsers) {

    if (syncLogWriter != null) {
      try {
        syncLogWriter.flush();
        syncLogWriter.close();
      } catch (IOException e) {
        logger.warn("Error while closing temporary file writer", e);
      }
    }

    if (syncLogWriter != null && tempSyncLogFile != null && (allGroups.size() > 0 || allUsers.size() > 0)) { // If no groups/users have been added, no need
      // for any further sync logs

      // Save the last date
      Date latestTimeStamp = new Date(1);
      for (ExternalIdmUser user : allUsers) {
        if (user.getLastModifiedTimeStamp() != null && user.getLastModifiedTimeStamp().compareTo(latestTimeStamp) > 0) {
          latestTimeStamp = user.getLastModifiedTimeStamp();
        }
      }

      // Only the listed groups are scanned, not their child groups.
      for (ExternalIdmGroup group : allGroups) {
        if (group.getLastModifiedTimeStamp() != null && group.getLastModifiedTimeStamp().compareTo(latestTimeStamp) > 0) {
          latestTimeStamp = group.getLastModifiedTimeStamp();
        }
      }

      String contentId = null;
      if (contentStorage != null && tempSyncLogFile != null) {
        try {
          // A storage failure leaves contentId null, but the entry is still saved so the sync
          // timestamp advances.
          ContentObject contentObject = contentStorage.createContentObject(new FileInputStream(tempSyncLogFile), tempSyncLogFile.length(), true);
          contentId = contentObject.getId();
        } catch (IOException e) {
          logger.warn("Could not store the IDM sync log temporary file in the Activiti content store. The sync still happened, but no log has been saved", e);
        }
      }

      SyncLogEntry syncLogEntry = new SyncLogEntry();
      syncLogEntry.setTimeStamp(latestTimeStamp);
      syncLogEntry.setExecutionTimeStamp(new Date());
      syncLogEntry.setType(syncLogType);
      syncLogEntry.setTenantId(tenantId);
      syncLogEntry.setContentId(contentId);

      try {
        // If this save fails, the next differential sync starts from the previous entry's date and
        // an initial sync is still seen as pending.
        syncLogEntryRepository.saveAndFlush(syncLogEntry);
      } catch (Exception e) {
        logger.warn(e.getMessage() + " : could not save a sync log with no data. The sync will most likely not work correctly the next time.");
      }
      logger.info(syncLogType + " completed. Latest " + getIdmType() + " timestamp : " + latestTimeStamp);
    } else {
      logger.info(syncLogType + " : no changes detected");
    }

    // Deleted only after the writer is closed and the content has been copied to storage.
    if (tempSyncLogFile != null) {
      tempSyncLogFile.delete();
    }
  }

  protected File createSyncLogTempFile() throws IOException {
    // Created in the JVM's default temporary directory with a generated unique name.
    return File.createTempFile("activiti-sync-log", ".txt");
  }

  protected BufferedWriter createSyncLogTempFileWriter(File file) throws IOException {
    return new BufferedWriter(new FileWriter(file));
  }

  /**
   * Closes the writer without flushing and deletes the file; used when a sync aborts, so nothing
   * from the failed run is stored.
   */
  private void discardSyncLog(BufferedWriter syncLogWriter, File tempSyncLogFile) {
    if (syncLogWriter != null) {
      try {
        syncLogWriter.close();
      } catch (IOException e) {
        logger.warn("Error while closing temporary file writer", e);
      }
    }
    if (tempSyncLogFile != null) {
      tempSyncLogFile.delete();
    }
  }

  /**
   * A null writer means logging is off for this run; write errors are logged and the sync goes on.
   */
  protected void writeToSyncLog(BufferedWriter syncLogWriter, String s) {
    if (syncLogWriter != null) {
      try {
        syncLogWriter.write(s + lineSeparator);
      } catch (IOException e) {
        logger.warn("Failed to write to IDM sync log", e);
      }
    }
  }

  /**
   * Single lookup point for users by external id, so the ignoreUserIdCase setting applies equally
   * to user updates and membership resolution.
   */
  protected User findUserByExternalId(String userId) {
    User user = null;
    if (ignoreUserIdCase) {
      user = userService.findUserByExternalIdIgnoreCase(userId);
    } else {
      user = userService.findUserByExternalId(userId);
    }

    return user;
  }

}
