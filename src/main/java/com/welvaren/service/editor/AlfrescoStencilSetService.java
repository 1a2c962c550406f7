/*
 * Serves the editor's stencil-set operations: loading a set with access checks, listing sets by
 * filter and sort, reading history and comments, saving, sharing and deleting, and exporting or
 * importing a set as a zip. Methods that act on an existing set first call getStencilSet,
 * getStencilSetForOwner or getStencilSetHistory. These load the entity and throw NotFoundException
 * or NotPermittedException before any further work, and the share that granted access travels back
 * in a StencilInfoWrapper. A set stores its definition as JSON bytes, and the stencil type (1, 2
 * or 3) decides which JSON arrays carry icon and script references. Export writes the JSON plus
 * icons/<id>-<name> and scripts/<id>-<filename> entries, and import reads that same layout, stores
 * icons and scripts anew, and rewrites the old ids in the JSON to the new ones.
 */
package com.welvaren.service.editor;

import com.welvaren.content.storage.api.ContentObject;
import com.welvaren.content.storage.api.ContentStorage;
import com.welvaren.domain.common.ImageUpload;
import com.welvaren.domain.editor.AbstractStencilSet;
import com.welvaren.domain.editor.ScriptFile;
import com.welvaren.domain.editor.SharePermission;
import com.welvaren.domain.editor.StencilSet;
import com.welvaren.domain.editor.StencilSetComment;
import com.welvaren.domain.editor.StencilSetFavorite;
import com.welvaren.domain.editor.StencilSetHistory;
import com.welvaren.domain.editor.StencilSetShareInfo;
import com.welvaren.domain.idm.Group;
import com.welvaren.domain.idm.User;
import com.welvaren.domain.idm.UserStatus;
import com.welvaren.model.common.BaseRestActionRepresentation;
import com.welvaren.model.common.ResultListDataRepresentation;
import com.welvaren.model.editor.ShareInfoPermissionRepresentation;
import com.welvaren.model.editor.ShareInfoUpdateRepresentation;
import com.welvaren.model.editor.StencilSetCommentRepresentation;
import com.welvaren.model.editor.StencilSetRepresentation;
import com.welvaren.model.editor.StencilSetShareInfoRepresentation;
import com.welvaren.model.editor.stencil.ScriptFileDefinition;
import com.welvaren.model.editor.stencil.StencilInfoDefinition;
import com.welvaren.repository.common.ImageUploadRepository;
import com.welvaren.repository.editor.ScriptFileRepository;
import com.welvaren.repository.editor.StencilSetCommentRepository;
import com.welvaren.repository.editor.StencilSetHistoryRepository;
import com.welvaren.repository.editor.StencilSetRepository;
import com.welvaren.repository.editor.StencilSetShareInfoRepository;
import com.welvaren.security.SecurityUtils;
import com.welvaren.service.api.GroupService;
import com.welvaren.service.api.UserCache;
import com.welvaren.service.api.UserService;
import com.welvaren.service.common.StreamUtils;
import com.welvaren.service.exception.BadRequestException;
import com.welvaren.service.exception.InternalServerErrorException;
import com.welvaren.service.exception.NotFoundException;
import com.welvaren.service.exception.NotPermittedException;
import com.welvaren.util.UserUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Spring service bean whose methods share the injected repositories and collaborators; it keeps no
 * per-request state of its own, so each call takes its user context from SecurityUtils.
 */
@Service
public class AlfrescoStencilSetService extends BaseAlfrescoModelService {

    private static final Logger logger = LoggerFactory.getLogger(AlfrescoStencilSetService.class);

    /**
     * Message key set on the NotFoundException that getStencilSet throws for an unknown id;
     * getStencilSetForOwner throws without one.
     */
    protected static final String STENCIL_NOT_FOUND_MESSAGE_KEY = "STENCIL.ERROR.NOT-FOUND";

    /**
     * Page size for getStencilSetShareInfo: only the first 200 shares, oldest share date first,
     * are returned, and the reported total is the size of that page, not the count of all shares.
     */
    protected static final int MAX_NUMBER_OF_SHARE_INFO = 200;
    /**
     * Cap for getStencilSetComments; with more than 200 comments, only the first page in the
     * chosen commentDate order comes back.
     */
    protected static final int MAX_NUMBER_OF_COMMENTS = 200;

    /**
     * Values of the filter argument of getStencilSets; any other value, including null, lists the
     * sets owned by the current user.
     */
    protected static final String FILTER_SHARED_WITH_ME = "sharedWithMe";
    protected static final String FILTER_SHARED_WITH_OTHERS = "sharedWithOthers";
    protected static final String FILTER_FAVORITE = "favorite";
    protected static final String FILTER_EVERYONE = "everyone";

    /**
     * Keys understood by getSort; any other key, including null, sorts by lastUpdated descending.
     */
    protected static final String SORT_NAME_ASC = "nameAsc";
    protected static final String SORT_NAME_DESC = "nameDesc";
    protected static final String SORT_MODIFIED_ASC = "modifiedAsc";

    /**
     * Minimum trimmed length of search text; shorter text is ignored by isValidFilterText, and the
     * list is then not narrowed.
     */
    protected static final int MIN_FILTER_LENGTH = 2;

    /**
     * Every list query reads only page 0 of this size, so a user with more than 1000 matching rows
     * sees only the first 1000 in sort order.
     */
    protected static final int PAGE_SIZE = 1000;

    /**
     * Handles saving, favorites, comments, history revival and deletion, so this class only checks
     * access and validates input before handing off.
     */
    @Autowired
    protected StencilSetService stencilSetService;

    /**
     * Fills a StencilInfoDefinition from parsed stencil JSON for getStencilSetInfo and
     * getStencilSetHistoryInfo.
     */
    @Autowired
    protected StencilSetJsonService stencilSetJsonService;

    /**
     * Creates and deletes share entries for updateShareInfoForProcess.
     */
    @Autowired
    protected StencilSetShareService shareService;

    @Autowired
    protected UserService userService;

    /**
     * Resolves a user id to a cached user when sharing, so the target's tenant can be compared
     * with the current user's.
     */
    @Autowired
    protected UserCache userCache;

    @Autowired
    protected GroupService groupService;

    @Autowired
    protected StencilSetRepository stencilSetRepository;

    @Autowired
    protected StencilSetHistoryRepository stencilSetHistoryRepository;

    @Autowired
    protected StencilSetShareInfoRepository shareInfoRepository;

    @Autowired
    protected StencilSetCommentRepository stencilSetCommentRepository;

    @Autowired
    protected ScriptFileRepository scriptFilesRepository;

    @Autowired
    protected ImageUploadRepository imageUploadRepository;

    /**
     * Holds script file contents; a ScriptFile row keeps only the content store id returned here.
     */
    @Autowired
    protected ContentStorage contentStorage;

    /**
     * Parses stored stencil JSON bytes into trees and serializes results such as the script file
     * definition.
     */
    @Autowired
    protected ObjectMapper objectMapper;

    /*
     * GETTERS
     */
    
    public StencilInfoDefinition getStencilSetInfo(Long stencilSetId) {
        // Loads the set with the read check, then builds the editor info: the favorite flag for
        // the current user, fields taken from the processed JSON, and a share permission. Example:
        // a non-owner who is not a tenant manager and was admitted only by the tenant-wide
        // capability has no share entry, so the permission becomes READ.
        StencilInfoWrapper stencilWrapper = getStencilSet(stencilSetId, true, false);
        StencilSet stencilSet = stencilWrapper.getStencilSet();

        // build resulting object
        StencilInfoDefinition info = new StencilInfoDefinition(stencilSet);
        info.setFavorite(stencilSetService.isStencilSetFavoriteForUser(stencilSetId, SecurityUtils.getCurrentUserObject()));
        
        // Process the json
        if (stencilSet.getStencilSetJson() != null) {
            // A set without JSON bytes skips processing and keeps only what the
            // StencilInfoDefinition constructor copied, plus the favorite flag and permission.
            try {
                JsonNode stencilSetNode = objectMapper.readTree(stencilSet.getStencilSetJson());
                stencilSetJsonService.processStencilSetJson(stencilSetNode, info);
                
            } catch (Exception e) {
                // Any parse or processing failure is logged with the set id and surfaces as a
                // server error, not a bad request.
                logger.error("Error reading stencil set json " + stencilSet.getId(), e);
                throw new InternalServerErrorException("Error reading stencil set json " + stencilSet.getId());
            }
        }

        // The owner and tenant managers always get WRITE, whatever share entries exist; this
        // matches getStencilSet, which returns no share info for them.
        if (SecurityUtils.getCurrentUserId().equals(stencilSet.getUser().getId())
                || SecurityUtils.currentUserCanManageTenant(stencilSet.getUser().getTenantId())) {
            info.setSharePermission(SharePermission.WRITE);
        } else {
            if (stencilWrapper.getShareInfo() == null) {
                info.setSharePermission(SharePermission.READ);
            } else {
                info.setSharePermission(stencilWrapper.getShareInfo().getPermission());
            }
        }
        return info;
    }
    
    /**
     * Lookup with the read check that returns only the basic representation: no favorite flag, no
     * permission and no JSON processing.
     */
    public StencilSetRepresentation getBasicStencilSetInfo(Long stencilSetId) {
        StencilSet stencilSet = getStencilSet(stencilSetId, true, false).getStencilSet();
        StencilSetRepresentation info = new StencilSetRepresentation(stencilSet);
        return info;
    }
    
    /**
     * Returns the parsed JSON of an existing set. For a null, zero or negative id it returns the
     * bundled BPMN default read from the classpath. A parse failure of either becomes a server
     * error.
     */
    public JsonNode getStencilSetForEditor(Long stencilSetId) {
        JsonNode stencilNode = null;
        
        if (stencilSetId != null && stencilSetId > 0) {
            // Fetch an existing stencil set
            StencilSet stencilSet = getStencilSet(stencilSetId, false, false).getStencilSet();
    
            try {
                stencilNode = objectMapper.readTree(stencilSet.getStencilSetJson());
            } catch (Exception e) {
                logger.error("Error reading stencil set json for id " + stencilSet.getId(), e);
                throw new InternalServerErrorException("Error reading stencil set json for id " + stencilSet.getId());
            }
        } else {
            // Simply return the default set (BPMN)
            try {
                stencilNode = objectMapper.readTree(this.getClass().getClassLoader().getResourceAsStream("stencilset_bpmn.json"));
            } catch (Exception e) {
                logger.error("Error reading bpmn stencil set json", e);
                throw new InternalServerErrorException("Error reading bpmn stencil set json");
            }
        }
        
        return stencilNode;
    }
    
    /**
     * Same flow as getStencilSetForEditor, but a null or non-positive id yields the bundled step
     * stencil set.
     */
    public JsonNode getStencilSetForStepEditor(Long stencilSetId) {
        JsonNode stencilNode = null;
        
        if (stencilSetId != null && stencilSetId > 0) {
            // Fetch an existing stencil set
            StencilSet stencilSet = getStencilSet(stencilSetId, false, false).getStencilSet();
    
            try {
                stencilNode = objectMapper.readTree(stencilSet.getStencilSetJson());
            } catch (Exception e) {
                logger.error("Error reading stencil set json for id " + stencilSet.getId(), e);
                throw new InternalServerErrorException("Error reading stencil set json for id " + stencilSet.getId());
            }
        } else {
            // Simply return the default set (Step)
            try {
                stencilNode = objectMapper.readTree(this.getClass().getClassLoader().getResourceAsStream("stencilset_step.json"));
            } catch (Exception e) {
                logger.error("Error reading step stencil set json", e);
                throw new InternalServerErrorException("Error reading step stencil set json");
            }
        }

        return stencilNode;
    }
    
    /**
     * Same flow as getStencilSetForEditor, with the bundled form stencil set as the default.
     */
    public JsonNode getStencilSetForFormEditor(Long stencilSetId) {
        JsonNode stencilNode = null;
        
        if (stencilSetId != null && stencilSetId > 0) {
            // Fetch an existing stencil set
            StencilSet stencilSet = getStencilSet(stencilSetId, false, false).getStencilSet();
    
            try {
                stencilNode = objectMapper.readTree(stencilSet.getStencilSetJson());
            } catch (Exception e) {
                logger.error("Error reading stencil set json for id " + stencilSet.getId(), e);
                throw new InternalServerErrorException("Error reading stencil set json for id " + stencilSet.getId());
            }
        } else {
            // Simply return the default set (Form)
            try {
                stencilNode = objectMapper.readTree(this.getClass().getClassLoader().getResourceAsStream("stencilset_form.json"));
            } catch (Exception e) {
                logger.error("Error reading step stencil set json", e);
                throw new InternalServerErrorException("Error reading step stencil set json");
            }
        }

        return stencilNode;
    }

    /**
     * Central access check, run in a fixed order. An unknown id gives NotFoundException with a
     * message key. Tenant managers return at once with no share info. Otherwise an owner whose
     * status is not ACTIVE blocks the call. The owner then passes with no further checks, and a
     * non-owner is matched against shares for the user and their groups. checkRead is met by a
     * share or by the tenant-wide access-all-models-in-tenant capability; checkEdit needs a share
     * whose permission is WRITE.
     */
    public StencilInfoWrapper getStencilSet(Long stencilSetId, boolean checkRead, boolean checkEdit) {
        StencilSet stencilSet = stencilSetRepository.findById(stencilSetId).orElse(null);

        if (stencilSet == null) {
            NotFoundException stencilNotFound = new NotFoundException("No stencil set found with the given id: " + stencilSetId);
            stencilNotFound.setMessageKey(STENCIL_NOT_FOUND_MESSAGE_KEY);
            throw stencilNotFound;
        }

        User currentUser = SecurityUtils.getCurrentUserObject();

        boolean isAdmin = false;
        if (SecurityUtils.currentUserCanManageTenant(stencilSet.getUser().getTenantId())) {
            isAdmin = true;
        }

        if (isAdmin) {
            return new StencilInfoWrapper(stencilSet, null);
        }

        // The owner-status check runs before the owner test, so it applies even when the current
        // user is the owner.
        if (!UserStatus.ACTIVE.equals(stencilSet.getUser().getStatus())) {
            // Owner is not active, can't access the model
            throw new NotPermittedException("The owner of the stencil is not an active user.");
        }

        boolean isOwner = stencilSet.getUser().equals(currentUser);

        // If an owner, we know everything is ok
        // If not an owner, we'll need to check groups if the model is shared with any of them

        StencilSetShareInfo shareInfo = null;
        if (!isOwner) {

            List<StencilSetShareInfo> shareInfoList = null;
            // A null or empty group list selects the user-only query instead of the one that also
            // matches groups.
            List<Long> groupIds = UserUtil.getGroupIds(currentUser);
            if (CollectionUtils.isNotEmpty(groupIds)) {
                shareInfoList = shareInfoRepository.findByModelIdWithUserIdOrGroups(stencilSet.getId(), currentUser.getId(), groupIds);
            } else {
                shareInfoList = shareInfoRepository.findByModelIdWithUserId(stencilSet.getId(), currentUser.getId());
            }

            // Keeps the share that grants the most: the loop stops at the first WRITE entry, and
            // if no entry is WRITE the last one in query order is kept. Example: a READ user share
            // and a WRITE group share give WRITE in either order.
            if (CollectionUtils.isNotEmpty(shareInfoList)) {
                for (StencilSetShareInfo stencilShareInfo : shareInfoList) {
                    shareInfo = stencilShareInfo;
                    if (shareInfo.getPermission() == SharePermission.WRITE) {
                        break;
                    }
                }
            }

            if (checkRead) {
                // Tenant-wide readers need both the capability and the owner's tenant; they may
                // read without any share, so shareInfo can still be null after this check.
                boolean hasAccessEveryone = SecurityUtils.currentUserTenantIdEquals(stencilSet.getUser().getTenantId()) && SecurityUtils.currentUserHasCapability("access-all-models-in-tenant");
                if (!hasAccessEveryone && shareInfo == null) {
                    throw new NotPermittedException("You are not permitted to access this stencil");
                }
            }

            // The capability never satisfies checkEdit: with no share the caller gets the access
            // message, and with a non-WRITE share the modify message.
            if (checkEdit) {
                if (shareInfo == null) {
                    throw new NotPermittedException("You are not permitted to access this stencil");
                } else if (shareInfo.getPermission() != SharePermission.WRITE) {
                    throw new NotPermittedException("You are not permitted to modify this stencil");
                }
            }
        }

        // a shareInfo is only passed in case of sharing - not for administrators or the users who own the stencil
        return new StencilInfoWrapper(stencilSet, shareInfo);
    }

    /**
     * Owner-only lookup used for share management and deletion. Unlike getStencilSet, it grants
     * nothing to tenant managers, ignores shares and the owner's status, and sets no message key
     * on NotFoundException.
     */
    public StencilSet getStencilSetForOwner(Long stencilSetId) {
        StencilSet stencilSet = stencilSetRepository.findById(stencilSetId).orElse(null);
        if (stencilSet == null) {
            throw new NotFoundException("No stencil found with the given id: " + stencilSetId);
        }

        User currentUser = SecurityUtils.getCurrentUserObject();
        if (!stencilSet.getUser().equals(currentUser)) {
            throw new NotPermittedException("You are not permitted to access this stencil");
        }

        return stencilSet;
    }

    /**
     * Lists sets for the current user. The filter picks the query and whether the sort path is
     * prefixed with stencilSet, which it is for queries whose rows are shares or favorites. The
     * shared-with-me and favorite branches fill resultList directly; the other branches fill
     * stencilSets, which the common block at the end turns into representations with WRITE or
     * READ.
     */
    public ResultListDataRepresentation<StencilSetRepresentation> getStencilSets(String filter, String sort, String filterText) {
        User user = SecurityUtils.getCurrentUserObject();

        // Example: "  ab " trims to "ab" (length 2), so the pattern is "%ab%"; "a" or null yields
        // null, and the unfiltered query variant is used.
        String validFilter = isValidFilterText(filterText);

        List<StencilSetRepresentation> resultList = new ArrayList<>();
        List<Long> groupIds = UserUtil.getGroupIds(user);
        Collection<StencilSet> stencilSets = null;
        Pageable pageable = null;

        if (FILTER_SHARED_WITH_ME.equals(filter)) {
            // Stencils shared with me
            pageable = PageRequest.of(0, PAGE_SIZE, getSort(sort, true));
            List<StencilSetShareInfo> shareList = null;
            if (validFilter != null) {
                if (CollectionUtils.isNotEmpty(groupIds)) {
                    shareList = this.shareInfoRepository.findStencilsSharedWithUserOrGroups(user.getId(), groupIds, validFilter, pageable);
                } else {
                    shareList = this.shareInfoRepository.findStencilsSharedWithUser(user.getId(), validFilter, pageable);
                }
            } else {
                if (CollectionUtils.isNotEmpty(groupIds)) {
                    shareList = this.shareInfoRepository.findStencilsSharedWithUserOrGroups(user.getId(), groupIds, pageable);
                } else {
                    shareList = this.shareInfoRepository.findStencilsSharedWithUser(user.getId(), pageable);
                }
            }
            // Shares the user made themself are dropped, and a set reached through several shares
            // appears once; see the helper getStencilSets.
            resultList.addAll(getStencilSets(shareList, user.getId()));

        } else if (FILTER_SHARED_WITH_OTHERS.equals(filter)) {
            // Stencils shared with others
            pageable = PageRequest.of(0, PAGE_SIZE, getSort(sort, false));
            // This query returns stencil sets directly, so the sort path has no stencilSet prefix;
            // duplicates are removed in the common block below.
            if (validFilter != null) {
                stencilSets = this.stencilSetRepository.findStencilSetsSharedBy(user.getId(), validFilter, pageable);
            } else {
                stencilSets = this.stencilSetRepository.findStencilSetsSharedBy(user.getId(), pageable);
            }

        } else if (FILTER_FAVORITE.equals(filter)) {
            pageable = PageRequest.of(0, PAGE_SIZE, getSort(sort, true));
            // Favorites
            List<Object[]> favoritesShareInfo = null;
            if (validFilter != null) {
                favoritesShareInfo = stencilSetRepository.findStencilSetFavorites(SecurityUtils.getCurrentUserId(), validFilter, pageable);
            } else {
                favoritesShareInfo = stencilSetRepository.findStencilSetFavorites(SecurityUtils.getCurrentUserId(), pageable);
            }

            StencilSetRepresentation representation = null;

            // Each row pairs a favorite with a share permission that may be null; a favorite is
            // listed only if some permission is found for it.
            for (Object[] entry : favoritesShareInfo) {
                StencilSetFavorite favorite = (StencilSetFavorite) entry[0];
                SharePermission permission = (SharePermission) entry[1];

                representation = new StencilSetRepresentation(favorite.getStencilSet());

                // Ownership or tenant management wins first with WRITE; only after that are stored
                // or looked-up share permissions considered.
                if (representation.getCreatedById().equals(user.getId())
                        || SecurityUtils.currentUserCanManageTenant(favorite.getStencilSet().getUser().getTenantId())) {
                    representation.setSharePermission(SharePermission.WRITE);
                } else {
                    // When a share is linked to the favorite, the permission from the query row is
                    // used as it is.
                    if (favorite.getShareInfo() != null) {
                        representation.setSharePermission(permission);
                    } else {
                        // Scans the user's and groups' shares of this set, keeping the first WRITE
                        // or, failing that, the last permission seen.
                        if (permission == null) {
                            List<StencilSetShareInfo> stencilSetShareInfos = CollectionUtils.isNotEmpty(groupIds)
                                    ? shareInfoRepository.findByModelIdWithUserIdOrGroups(favorite.getStencilSet().getId(), user.getId(), groupIds)
                                    : shareInfoRepository.findByModelIdWithUserId(favorite.getStencilSet().getId(), user.getId());
                            for (StencilSetShareInfo stencilSetShareInfo : stencilSetShareInfos) {
                                representation.setSharePermission(stencilSetShareInfo.getPermission());
                                if (SharePermission.WRITE.equals(stencilSetShareInfo.getPermission())) {
                                    break;
                                }
                            }
                        }
                        // Last resort: a user with the tenant-wide capability in the owner's
                        // tenant still sees the favorite read-only; otherwise the permission stays
                        // null and the entry is dropped below.
                        if (representation.getPermission() == null) {
                            boolean hasAccessEveryone = SecurityUtils.currentUserTenantIdEquals(favorite.getStencilSet().getUser().getTenantId()) && SecurityUtils
                                    .currentUserHasCapability("access-all-models-in-tenant");
                            if (hasAccessEveryone) {
                                representation.setSharePermission(SharePermission.READ);
                            }
                        }
                    }
                }

                if (representation.getPermission() != null) {
                    resultList.add(representation);
                }
            }
        } else if (FILTER_EVERYONE.equals(filter)) {
            // Everyone in tenant
            boolean hasAccessEveryone = SecurityUtils.currentUserHasCapability("access-all-models-in-tenant");
            // Here only the capability is checked, and the query below is bound to the current
            // user's own tenant.
            if (!hasAccessEveryone) {
                throw new NotPermittedException("You are not permitted to use this filter");
            }

            pageable = PageRequest.of(0, PAGE_SIZE, getSort(sort, false));
            if (validFilter != null) {
                stencilSets = this.stencilSetRepository.findStencilsByTenantId(user.getTenantId(), validFilter, pageable);
            } else {
                stencilSets = this.stencilSetRepository.findByTenantId(user.getTenantId(), pageable);
            }

        } else {
            // Owned stencils
            pageable = PageRequest.of(0, PAGE_SIZE, getSort(sort, false));
            if (validFilter != null) {
                stencilSets = this.stencilSetRepository.findStencilsByUserId(user.getId(), validFilter, pageable);
            } else {
                stencilSets = this.stencilSetRepository.findByUserId(user.getId(), pageable);
            }
        }

        // Common path for the shared-with-others, everyone and owned filters; the other two
        // branches leave stencilSets null and skip it. A repeated id is added only once, keeping
        // the first occurrence in query order.
        if (CollectionUtils.isNotEmpty(stencilSets)) {
            List<Long> addedModelIds = new ArrayList<>();
            for (StencilSet stencilSet : stencilSets) {
                if (!addedModelIds.contains(stencilSet.getId())) {
                    addedModelIds.add(stencilSet.getId());
                    StencilSetRepresentation stencil = new StencilSetRepresentation(stencilSet);

                    // Permission here is binary and ignores share entries: the owner or a tenant
                    // manager gets WRITE, everyone else READ.
                    boolean hasWritePermission = stencilSet.getUser().getId().equals(user.getId())
                            || SecurityUtils.currentUserCanManageTenant(stencilSet.getUser().getTenantId());

                    if (hasWritePermission) {
                        stencil.setSharePermission(SharePermission.WRITE);
                    } else {
                        stencil.setSharePermission(SharePermission.READ);
                    }

                    resultList.add(stencil);
                }
            }
        }

        return new ResultListDataRepresentation<>(resultList);
    }

    /**
     * Merges the user's own sets with those shared with the user or their groups, leaving out form
     * sets. The map is keyed by id, so a set that is both owned and shared appears once.
     */
    public ResultListDataRepresentation<StencilSetRepresentation> getAvailableStencilSets() {
        User user = SecurityUtils.getCurrentUserObject();

        // Own stencil sets
        Pageable pageable = PageRequest.of(0, PAGE_SIZE, getSort("name", false));
        // "name" matches none of the sort keys, so getSort falls back to lastUpdated descending;
        // that order only decides which 1000 rows are fetched, because the merged list is
        // re-sorted by name below.
        Collection<StencilSet> userStencilSets = stencilSetRepository.findByUserId(user.getId(), pageable);

        // Shared stencil sets
        pageable = PageRequest.of(0, PAGE_SIZE, getSort("name", true));
        List<StencilSetShareInfo> shareList = null;

        List<Long> groupIds = UserUtil.getGroupIds(user);
        if (CollectionUtils.isNotEmpty(groupIds)) {
            shareList = this.shareInfoRepository.findStencilsSharedWithUserOrGroups(user.getId(), groupIds, pageable);
        } else {
            shareList = this.shareInfoRepository.findStencilsSharedWithUser(user.getId(), pageable);
        }

        // A HashMap keeps no order, and a shared entry put later replaces an owned one with the
        // same id; order is restored by the sort that follows.
        Map<Long, StencilSetRepresentation> stencilMap = new HashMap<>();

        // Form stencil sets (type 3) are left out
        if (CollectionUtils.isNotEmpty(userStencilSets)) {
            for (StencilSet stencilSet : userStencilSets) {
                if (stencilSet.getStencilType() != 3) {
                    stencilMap.put(stencilSet.getId(), new StencilSetRepresentation(stencilSet));
                }
            }
        }

        if (CollectionUtils.isNotEmpty(shareList)) {
            for (StencilSetShareInfo stencilSetShareInfo : shareList) {
                StencilSet stencilSet = stencilSetShareInfo.getStencilSet();
                if (stencilSet.getStencilType() != 3) {
                    stencilMap.put(stencilSet.getId(), new StencilSetRepresentation(stencilSetShareInfo.getStencilSet()));
                }
            }
        }

        // The name sort below is case-sensitive, so "Zeta" comes before "alpha";
        // StencilNameComparator would compare lowercased names instead.
        List<StencilSetRepresentation> resultList = new ArrayList<>(stencilMap.values());

        // Sort by name
        Collections.sort(resultList, new Comparator<StencilSetRepresentation>() {
            @Override
            public int compare(StencilSetRepresentation s1, StencilSetRepresentation s2) {
                return s1.getName().compareTo(s2.getName());
            }
        });

        return new ResultListDataRepresentation<>(resultList);
    }

    /**
     * Same merge as getAvailableStencilSets, but the queries themselves restrict results to form
     * sets (type 3), so no type filtering loop is needed.
     */
    public ResultListDataRepresentation<StencilSetRepresentation> getAvailableFormStencilSets() {
        User user = SecurityUtils.getCurrentUserObject();

        // Own stencil sets
        Pageable pageable = PageRequest.of(0, PAGE_SIZE, getSort("name", false));
        Collection<StencilSet> userStencilSets = stencilSetRepository.findByUserIdAndStencilType(user.getId(), 3, pageable);

        // Shared stencil sets
        pageable = PageRequest.of(0, PAGE_SIZE, getSort("name", true));
        List<StencilSetShareInfo> shareList = null;

        List<Long> groupIds = UserUtil.getGroupIds(user);
        if (CollectionUtils.isNotEmpty(groupIds)) {
            shareList = this.shareInfoRepository.findStencilsByTypeAndSharedWithUserOrGroups(user.getId(), 3, groupIds, pageable);
        } else {
            shareList = this.shareInfoRepository.findStencilsByTypeAndSharedWithUser(user.getId(), 3, pageable);
        }

        Map<Long, StencilSetRepresentation> stencilMap = new HashMap<>();

        if (CollectionUtils.isNotEmpty(userStencilSets)) {
            for (StencilSet stencilSet : userStencilSets) {
                stencilMap.put(stencilSet.getId(), new StencilSetRepresentation(stencilSet));
            }
        }

        if (CollectionUtils.isNotEmpty(shareList)) {
            for (StencilSetShareInfo stencilSetShareInfo : shareList) {
                StencilSet stencilSet = stencilSetShareInfo.getStencilSet();
                stencilMap.put(stencilSet.getId(), new StencilSetRepresentation(stencilSetShareInfo.getStencilSet()));
            }
        }

        List<StencilSetRepresentation> resultList = new ArrayList<>(stencilMap.values());

        // Sort by name
        Collections.sort(resultList, new Comparator<StencilSetRepresentation>() {
            @Override
            public int compare(StencilSetRepresentation s1, StencilSetRepresentation s2) {
                return s1.getName().compareTo(s2.getName());
            }
        });

        return new ResultListDataRepresentation<>(resultList);
    }

    /**
     * Loads the parent set with the requested checks, then the history row. A row that exists but
     * belongs to another set is reported as not found, exactly like a missing one.
     */
    public StencilSetHistory getStencilSetHistory(Long stencilSetId, Long stencilSetHistoryId, boolean checkRead, boolean checkEdit) {
        StencilSet stencilSet = getStencilSet(stencilSetId, checkRead, checkEdit).getStencilSet();

        StencilSetHistory stencilSetHistory = stencilSetHistoryRepository.findById(stencilSetHistoryId).orElse(null);
        if (stencilSetHistory != null && stencilSetHistory.getStencilSetId().equals(stencilSet.getId())) {
            return stencilSetHistory;
        }

        throw new NotFoundException("Stencil set history not found: " + stencilSetHistoryId);
    }

    /**
     * History lookup with the read check, processed through the same JSON path as
     * getStencilSetInfo but with no favorite flag or share permission set.
     */
    public StencilInfoDefinition getStencilSetHistoryInfo(Long stencilSetId, Long stencilHistoryId) {
        StencilSetHistory stencilSetHistory = getStencilSetHistory(stencilSetId, stencilHistoryId, true, false);

        // build resulting object
        StencilInfoDefinition info = new StencilInfoDefinition(stencilSetHistory);
        if (stencilSetHistory.getStencilSetJson() != null) {
            try {
                JsonNode stencilSetNode = objectMapper.readTree(stencilSetHistory.getStencilSetJson());
                this.stencilSetJsonService.processStencilSetJson(stencilSetNode, info);
            } catch (Exception e) {
                logger.error("Error reading stencil set json " + stencilSetHistory.getId(), e);
                throw new InternalServerErrorException("Error reading stencil set json " + stencilSetHistory.getId());
            }
        }

        return info;
    }

    /**
     * Lists history newest first by id. With includeLatestVersion TRUE the current set is
     * prepended; null or FALSE leaves it out. Example: history ids 5 and 7 plus the latest version
     * give [current, 7, 5].
     */
    public ResultListDataRepresentation<StencilSetRepresentation> getStencilSetHistoryCollection(Long stencilSetId, Boolean includeLatestVersion) {
        List<StencilSetRepresentation> resultList = new ArrayList<>();
        StencilSet stencilSet = getStencilSet(stencilSetId, true, false).getStencilSet();
        List<StencilSetHistory> stencilSets = stencilSetHistoryRepository.findByStencilSetIdOrderByIdDesc(stencilSetId);

        if (Boolean.TRUE.equals(includeLatestVersion)) {
            resultList.add(new StencilSetRepresentation(stencilSet));
        }

        if (CollectionUtils.isNotEmpty(stencilSets)) {
            for (StencilSetHistory stencilSetHistory : stencilSets) {
                StencilSetRepresentation representation = new StencilSetRepresentation(stencilSetHistory);
                resultList.add(representation);
            }
        }

        return new ResultListDataRepresentation<>(resultList);
    }

    /**
     * Both lookups run with no read or edit check; permission comes instead from being a tenant
     * manager or the author of that history entry. The only accepted action is useAsNewVersion,
     * which passes the entry and the action comment to reviveStencilSetHistory; any other action
     * is a bad request.
     */
    public void executeStencilSetHistoryAction(Long stencilSetId, Long stencilSetHistoryId, BaseRestActionRepresentation action) {
        StencilSet stencilSet = getStencilSet(stencilSetId, false, false).getStencilSet();
        StencilSetHistory stencilHistory = getStencilSetHistory(stencilSetId, stencilSetHistoryId, false, false);

        User currentUser = SecurityUtils.getCurrentUserObject();
        boolean isAdmin = false;
        if (SecurityUtils.currentUserCanManageTenant(stencilSet.getUser().getTenantId())) {
            isAdmin = true;
        }
        if (!isAdmin && !stencilHistory.getUser().getId().equals(currentUser.getId())) {
            throw new NotPermittedException("Stencil set is not permitted for user " + currentUser.getId());
        }

        if ("useAsNewVersion".equals(action.getAction())) {
            stencilSetService.reviveStencilSetHistory(stencilHistory, action.getComment());

        } else {
            throw new BadRequestException("Invalid action to execute on stencil set history " + stencilSetHistoryId + ": " + action.getAction());
        }
    }

    /**
     * Owner-only. Size and total both equal the number of shares returned, capped at
     * MAX_NUMBER_OF_SHARE_INFO, and start is 0. With no shares, data is not set.
     */
    public ResultListDataRepresentation<StencilSetShareInfoRepresentation> getStencilSetShareInfo(Long stencilSetId) {
        StencilSet stencilSet = getStencilSetForOwner(stencilSetId);
        List<StencilSetShareInfo> shareInfoList = shareInfoRepository.findByStencilSetIdOrderByShareDateAsc(stencilSet.getId(),
                PageRequest.of(0, MAX_NUMBER_OF_SHARE_INFO));

        ResultListDataRepresentation<StencilSetShareInfoRepresentation> result = new ResultListDataRepresentation<>();
        result.setSize(shareInfoList.size());
        result.setTotal(shareInfoList.size());
        result.setStart(0);

        if (shareInfoList.size() > 0) {
            List<StencilSetShareInfoRepresentation> representations = new ArrayList<>();
            for (StencilSetShareInfo shareInfo : shareInfoList) {
                representations.add(new StencilSetShareInfoRepresentation(shareInfo, false));
            }
            result.setData(representations);
        }

        return result;
    }

    /**
     * Requires the read check. latestFirst TRUE sorts by commentDate descending; null or FALSE
     * sorts ascending. With no comments, the result has start, size and total set to 0 and no
     * data.
     */
    public ResultListDataRepresentation<StencilSetCommentRepresentation> getStencilSetComments(Long stencilSetId, Boolean latestFirst) {
        StencilSet stencilSet = getStencilSet(stencilSetId, true, false).getStencilSet();

        Sort.Direction sortDirection = Sort.Direction.ASC;
        if (Boolean.TRUE.equals(latestFirst)) {
            sortDirection = Sort.Direction.DESC;
        }

        PageRequest paging = PageRequest.of(0, MAX_NUMBER_OF_COMMENTS, sortDirection, "commentDate");
        List<StencilSetComment> commentList = stencilSetCommentRepository.findByStencilSetIdIncludeUser(stencilSet.getId(), paging);

        ResultListDataRepresentation<StencilSetCommentRepresentation> result = null;
        if (commentList.size() > 0) {
            List<StencilSetCommentRepresentation> representations = new ArrayList<>();
            for (StencilSetComment comment : commentList) {
                representations.add(new StencilSetCommentRepresentation(comment, true, false));
            }
            result = new ResultListDataRepresentation<>(representations);
        } else {
            result = new ResultListDataRepresentation<>();
            result.setTotal(0);
            result.setSize(0);
            result.setStart(0);
        }

        return result;
    }

    /**
     * A null id is rejected before any lookup, and the set must pass the read check.
     */
    public void getStencilSetZip(HttpServletResponse response, Long stencilSetId) throws IOException {
        if (stencilSetId == null) {
            throw new BadRequestException("No stencil id provided");
        }

        StencilSet stencilSet = getStencilSet(stencilSetId, true, false).getStencilSet();

        generateStencilSetZip(response, stencilSet);
    }

    /**
     * Exports a history version; the history must belong to stencilSetId, and the parent set must
     * pass the read check.
     */
    public void getStencilSetHistoryZip(HttpServletResponse response, Long stencilSetId, Long stencilSetHistoryId) throws IOException {
        StencilSetHistory stencilSetHistory = getStencilSetHistory(stencilSetId, stencilSetHistoryId, true, false);

        generateStencilSetZip(response, stencilSetHistory);
    }
    
    /*
     * SAVERS
     */

    public void saveStencilSetForEditor(Long stencilSetId, StencilInfoDefinition stencilInfo) {
        // Both read and edit checks run, so ownership, tenant management or a WRITE share is
        // needed before the service stores the editor changes.
        StencilSet stencilSet = getStencilSet(stencilSetId, true, true).getStencilSet();
    
        // Update stencil info and save
        stencilSetService.saveStencilSetForEditor(stencilSet, stencilInfo);
    }
    
    /**
     * A non-null favorite flag makes this a favorite toggle that needs read access only; otherwise
     * it updates name and description and needs edit rights. During a favorite toggle, name and
     * description are left unchanged even if they were sent.
     */
    public void saveStencilSetInfo(Long stencilSetId, StencilInfoDefinition stencilInfo) {
        boolean favoriteUpdate = stencilInfo.getFavorite() != null;
        StencilSet stencilSet = getStencilSet(stencilSetId, true, !favoriteUpdate).getStencilSet();
    
        if (favoriteUpdate) {
            stencilSetService.setStencilSetFavorite(stencilSet, SecurityUtils.getCurrentUserObject(), stencilInfo.getFavorite());
        } else {
            // An empty name is rejected; a null description is accepted and overwrites the stored
            // one.
            if (StringUtils.isEmpty(stencilInfo.getName())) {
                throw new BadRequestException("name is required");
            }
    
            stencilSet.setName(stencilInfo.getName());
            stencilSet.setDescription(stencilInfo.getDescription());
            stencilSetService.saveStencilSet(stencilSet);
        }
    }

    /*
     * GENERAL
     */

    public StencilSetRepresentation createStencilSet(ObjectNode stencilSetNode) {
        // Builds a new version-1 set owned by the current user from a JSON request: name is
        // required, description is optional, and stencilType selects which bundled default JSON
        // becomes the body. stencilType is read through asText and Integer.valueOf, so both "2"
        // and 2 work, while non-numeric text raises NumberFormatException rather than a bad
        // request.
        JsonNode nameNode = stencilSetNode.get("name");
        if (nameNode == null || nameNode.isNull()) {
            throw new BadRequestException("name is a required property");
        }
        StencilSet stencilSet = new StencilSet();
        stencilSet.setName(nameNode.asText());

        JsonNode descriptionNode = stencilSetNode.get("description");
        if (descriptionNode != null && !descriptionNode.isNull()) {
            stencilSet.setDescription(descriptionNode.asText());
        }
        stencilSet.setCreated(new Date());
        stencilSet.setLastUpdated(new Date());
        stencilSet.setVersion(1);

        // Stencil types: 1 = bpmn, 2 = step, 3 = form
        JsonNode stencilTypeNode = stencilSetNode.get("stencilType");
        // Type 2 selects step and type 3 selects form; an absent or null type, or any other
        // number, falls through to bpmn (type 1).
        if (stencilTypeNode != null && !stencilTypeNode.isNull() && Integer.valueOf(stencilTypeNode.asText()).intValue() == 2) {
            stencilSet.setStencilType(2);
            stencilSet.setContentType("step");

            try {
                stencilSet.setStencilSetJson(
                        IOUtils.toByteArray(this.getClass().getClassLoader().getResourceAsStream("stencilset_step.json")));
            } catch (Exception e) {
                logger.error("Error creating step stencil set", e);
                throw new InternalServerErrorException("Error creating step stencil set");
            }

        } else if (stencilTypeNode != null && !stencilTypeNode.isNull()
                && Integer.valueOf(stencilTypeNode.asText()).intValue() == 3) {

            stencilSet.setStencilType(3);
            stencilSet.setContentType("form");

            try {
                stencilSet.setStencilSetJson(
                        IOUtils.toByteArray(this.getClass().getClassLoader().getResourceAsStream("stencilset_form.json")));
            } catch (Exception e) {
                logger.error("Error creating form stencil set", e);
                throw new InternalServerErrorException("Error creating form stencil set");
            }

        } else {
            stencilSet.setStencilType(1);
            stencilSet.setContentType("bpmn");

            try {
                stencilSet.setStencilSetJson(
                        IOUtils.toByteArray(this.getClass().getClassLoader().getResourceAsStream("stencilset_bpmn.json")));
            } catch (Exception e) {
                logger.error("Error creating bpmn stencil set", e);
                throw new InternalServerErrorException("Error creating bpmn stencil set");
            }
        }

        stencilSet.setUser(SecurityUtils.getCurrentUserObject());
        stencilSet.setLastUpdatedBy(SecurityUtils.getCurrentUserObject());

        try {
            // Store the stencil info attributes inside the stencil set json
            ObjectNode newJsonNode = objectMapper.readValue(stencilSet.getStencilSetJson(), ObjectNode.class);

            // The info attributes are written into the JSON so an exported zip carries name,
            // description, type and content type, which readZipFile reads back on import.
            ObjectNode stencilInfoNode = objectMapper.createObjectNode();
            stencilInfoNode.put("name", stencilSet.getName());
            stencilInfoNode.put("description", stencilSet.getDescription());
            stencilInfoNode.put("stencilType", stencilSet.getStencilType());
            stencilInfoNode.put("contentType", stencilSet.getContentType());
            // Replaces any stencilInfoAttributes already present in the bundled JSON.
            newJsonNode.put("stencilInfoAttributes", stencilInfoNode);

            stencilSet.setStencilSetJson(newJsonNode.toString().getBytes("utf-8"));

        } catch (Exception e) {
            logger.error("Error reading stencil set", e);
            throw new InternalServerErrorException("Error reading stencil set");
        }

        stencilSetRepository.save(stencilSet);

        return new StencilSetRepresentation(stencilSet);
    }

    /**
     * Import runs in two passes. First, readZipFile parses the zip, saves icons at once and
     * collects unsaved scripts carrying their old ids. Then the set is saved to obtain its id,
     * scripts are saved against that id, and the old icon and script ids inside the JSON are
     * swapped for the new ones before a second save.
     */
    public StencilSetRepresentation importStencilData(HttpServletRequest request, MultipartFile file) {

        // A map of the old image id to the new image id that is needed to be able to set the
        // new image id on the stencils, images and scripts have to be saved when importing
        // a zip file
        Map<Long, Long> iconMap = new HashMap<>();
        List<ScriptFile> scriptList = new ArrayList<>();
        Map<Long, Long> scriptMap = new HashMap<>();

        // Process zip file checking stencil json and getting icons and scripts
        StencilSet stencilSet = null;
        try {
            // Any failure while reading the zip, including the server error readZipFile raises, is
            // turned into a bad request carrying that error's message.
            stencilSet = readZipFile(file.getInputStream(), iconMap, scriptList);
        } catch (Exception e) {
            logger.error("Error reading zip file " + file.getName(), e);
            throw new BadRequestException("Error reading zip file " + file.getName() + ": " + e.getMessage());
        }

        // A zip with no .json entry, or whose JSON has no name in stencilInfoAttributes, is
        // rejected here.
        if (stencilSet == null || stencilSet.getStencilSetJson() == null || StringUtils.isEmpty(stencilSet.getName())) {
            throw new BadRequestException("STENCIL.POPUP.IMPORT.WRONG-FILE-UPLOAD");
        }

        try {
            // The saved entity is kept because its id is needed for the scripts and for the second
            // save below.
            stencilSet = stencilSetRepository.save(stencilSet);

            JsonNode stencilNode = objectMapper.readTree(stencilSet.getStencilSetJson());

            // Only form sets (type 3) get their scripts saved; scripts collected from a zip of
            // another type are never stored.
            if (stencilSet.getStencilType() == 3) {
                // Save scripts to get the new ids
                for (ScriptFile scriptFile : scriptList) {
                    scriptFile.setStencilSetId(stencilSet.getId());
                    Long oldScriptFileId = scriptFile.getId();
                    // With the id cleared, the save creates a new row instead of touching the row
                    // with the old id; the old-to-new pair then feeds
                    // updateFormStencilReferenceIds.
                    scriptFile.setId(null);
                    scriptFile = scriptFilesRepository.save(scriptFile);
                    scriptMap.put(oldScriptFileId, scriptFile.getId());
                }

                updateFormStencilReferenceIds(stencilNode, iconMap, scriptMap);
                
            } else if (stencilSet.getStencilType() == 2) {
                updateStepStencilReferenceIds(stencilNode, iconMap);
                
            } else if (stencilSet.getStencilType() == 1) {
                updateBpmnStencilReferenceIds(stencilNode, iconMap);

            }

            // The rewritten JSON replaces the imported bytes, so the stored set refers to the
            // newly saved icons and scripts.
            stencilSet.setStencilSetJson(stencilNode.toString().getBytes("utf-8"));

            stencilSetRepository.save(stencilSet);

        } catch (Exception e) {
            logger.error("Error importing stencil " + stencilSet.getName(), e);
            throw new InternalServerErrorException("Error importing stencil " + stencilSet.getName() + ": " + e.getMessage());
        }

        StencilSetRepresentation stencilInfo = new StencilSetRepresentation(stencilSet);
        
        return stencilInfo;
    }

    /**
     * Owner-only share editing applied in a fixed order: removals, then permission updates, then
     * additions; each part is skipped when its list is null.
     */
    public void updateShareInfoForProcess(Long stencilSetId, ShareInfoUpdateRepresentation update) {

        StencilSet stencilSet = getStencilSetForOwner(stencilSetId);

        // Remove any shares
        if (update.getRemoved() != null) {
            for (Long id : update.getRemoved()) {
                shareService.deleteShareInfo(stencilSet, id);
            }
        }

        // Updating of permissions
        if (update.getUpdated() != null) {
            StencilSetShareInfo shareInfo = null;
            for (ShareInfoPermissionRepresentation permission : update.getUpdated()) {
                if (permission.getId() != null) {
                    // The lookup is scoped to this set, so an id from another set's shares is
                    // skipped silently, like an unknown id.
                    shareInfo = shareInfoRepository.findByStencilSetIdAndId(stencilSetId, permission.getId());
                    if (shareInfo != null) {
                        shareInfo.setPermission(permission.getSharePermission());
                        shareInfoRepository.save(shareInfo);
                    }
                }
            }
        }

        // Adding of shares
        if (update.getAdded() != null) {
            User currentUser = SecurityUtils.getCurrentUserObject();

            for (ShareInfoPermissionRepresentation permission : update.getAdded()) {
                // A user id takes precedence over an email. Entries with neither fall through to
                // the group case, and entries with none of the three are ignored.
                if (permission.getUserId() != null || permission.getEmail() != null) {
                    User userToShareWith = null;

                    if (permission.getUserId() != null) {
                        // Sharing by id requires the current user to have a tenant and the target
                        // to be a cached user of that same tenant; otherwise NotPermittedException
                        // stops the remaining additions.
                        if (currentUser.getTenantId() == null) {
                            throw new NotPermittedException();
                        }

                        // Can only share with users of the same organization
                        UserCache.CachedUser cachedUser = userCache.getUser(permission.getUserId());
                        if (cachedUser == null || !currentUser.getTenantId().equals(cachedUser.getUser().getTenantId())) {
                            throw new NotPermittedException();
                        }

                        userToShareWith = cachedUser.getUser();

                    } else if (permission.getEmail() != null) {
                        // Sharing by email goes through the user service, which finds or creates a
                        // user for the address.
                        userToShareWith = userService.findOrCreateUserByEmail(permission.getEmail());
                    }

                    shareService.shareModelWithUser(stencilSet, userToShareWith, permission.getSharePermission());

                } else if (permission.getGroupId() != null) {
                    // Only an existing functional group in the current user's tenant can receive a
                    // share.
                    Group groupToShareWith = groupService.getFunctionalGroup(permission.getGroupId());
                    if (groupToShareWith == null || !groupToShareWith.getTenantId().equals(currentUser.getTenantId())) {
                        throw new NotPermittedException();
                    }

                    shareService.shareModelWithGroup(stencilSet, groupToShareWith, permission.getSharePermission());
                }
            }
        }
    }

    /**
     * Owner-only: tenant managers and holders of WRITE shares cannot delete through this path.
     */
    public void deleteStencilSet(Long stencilSetId) {
        StencilSet stencilSet = getStencilSetForOwner(stencilSetId);
        stencilSetService.deleteStencilSet(stencilSet);
    }

    /**
     * Streams a zip to the response: the JSON first, then icons and, for form sets, scripts
     * referenced in it. Nothing is written when the JSON is null, and any failure is logged and
     * raised as a server error.
     */
    public void generateStencilSetZip(HttpServletResponse response, AbstractStencilSet stencilSet) {
        if (stencilSet.getStencilSetJson() != null) {
            try {

                // URLEncoder turns spaces into "+", which are swapped for %20 to suit the
                // filename* header form. Example: "My Set" becomes "My%20Set.zip".
                String fileName = URLEncoder.encode(stencilSet.getName(), "UTF-8").replaceAll("\\+", "%20") + ".zip";

                response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''" + fileName);
                ServletOutputStream servletOutputStream = response.getOutputStream();
                response.setContentType("application/zip");

                // The first entry holds the raw JSON named after the unencoded set name;
                // readZipFile recognizes it by its .json suffix only, not by the name.
                ZipOutputStream zipOutputStream = new ZipOutputStream(servletOutputStream);

                // Stencil set json
                createZipEntry(zipOutputStream, stencilSet.getName() + ".json", stencilSet.getStencilSetJson());

                JsonNode stencilNode = objectMapper.readTree(stencilSet.getStencilSetJson());

                if (stencilSet.getStencilType() == 1) {
                    createBpmnStencilZipEntries(stencilNode, zipOutputStream);
                    
                } else if (stencilSet.getStencilType() == 2) {
                    createStepStencilZipEntries(stencilNode, zipOutputStream);
                    
                } else if (stencilSet.getStencilType() == 3) {
                    createFormStencilZipEntries(stencilSet.getId(), stencilNode, zipOutputStream);

                }

                // Closing the zip stream finishes the archive by writing its central directory
                // after the last entry.
                zipOutputStream.close();

                servletOutputStream.flush();
                servletOutputStream.close();

            } catch (Exception e) {
                logger.error("Could not generate stencil zip", e);
                throw new InternalServerErrorException("Could not generate stencil zip");
            }
        }
    }

    /**
     * Needs edit rights. Stores the upload in content storage, records a type-1 script row tied to
     * the set and the user's tenant, and returns the saved script's definition as a JSON string.
     * It does not add a reference to the set's JSON.
     */
    public String addNewScriptFile(Long stencilSetId, String name, MultipartFile file) {
        getStencilSet(stencilSetId, true, true).getStencilSet(); // check rights and existence of model

        User user = SecurityUtils.getCurrentUserObject();
        ScriptFile scriptFile = null;
        try {
            scriptFile = new ScriptFile();
            scriptFile.setName(name);
            scriptFile.setCreated(new Date());
            scriptFile.setCreatedBy(user);
            // The multipart size is passed as the known content length and also stored as the
            // script's size.
            ContentObject contentObject = contentStorage.createContentObject(file.getInputStream(), Long.valueOf(file.getSize()));
            scriptFile.setContentStoreId(contentObject.getId());
            scriptFile.setContentSize(file.getSize());
            scriptFile.setFilename(file.getOriginalFilename());
            scriptFile.setScriptType(1);
            scriptFile.setStencilSetId(stencilSetId);
            scriptFile.setTenantId(user.getTenantId());

            scriptFilesRepository.save(scriptFile);

        } catch (Exception e) {
            logger.error("Error saving script file " + file.getOriginalFilename(), e);
            throw new InternalServerErrorException("Error saving script file " + file.getOriginalFilename());
        }

        ScriptFileDefinition scriptFileDef = new ScriptFileDefinition(scriptFile);
        try {
            return objectMapper.writeValueAsString(scriptFileDef);
        } catch (Exception e) {
            logger.error("Error while script file representation json", e);
            throw new InternalServerErrorException("Error while script file representation json");
        }
    }
    
    /**
     * Looks only among this set's scripts, so a null id or an id from another set gives
     * NotFoundException. Only the row is deleted here; the stored content is not touched.
     */
    public void deleteScriptFile(Long stencilSetId, Long scriptFileId) {
        StencilSet stencilSet = getStencilSet(stencilSetId, true, true).getStencilSet(); // check rights and existence of model

        ScriptFile scriptFile = null;
        List<ScriptFile> stencilScriptFiles = scriptFilesRepository.findByStencilSetId(stencilSet.getId());
        if (stencilScriptFiles != null && scriptFileId != null) {
            for (ScriptFile stencilScriptFile : stencilScriptFiles) {
                if (scriptFileId.equals(stencilScriptFile.getId())) {
                    scriptFile = stencilScriptFile;
                    break;
                }
            }
        }
        if (scriptFile == null) {
            throw new NotFoundException("Script file with provided id can not be found");
        }

        scriptFilesRepository.delete(scriptFile);
    }

    /**
     * Read access is enough to comment; a null, empty or whitespace-only message is rejected
     * before anything is stored.
     */
    public StencilSetCommentRepresentation createStencilComment(Long stencilSetId, StencilSetCommentRepresentation commentRequest) {
        StencilSet stencilSet = getStencilSet(stencilSetId, true, false).getStencilSet();

        if (StringUtils.isBlank(commentRequest.getMessage())) {
            throw new BadRequestException("A non-empty message is required");
        }

        StencilSetComment comment = stencilSetService.addCommentToStencilSet(stencilSet, commentRequest.getMessage(),
                SecurityUtils.getCurrentUserObject());

        return new StencilSetCommentRepresentation(comment, true, true);
    }

    /*
     * HELPERS
     */

    protected void updateFormStencilReferenceIds(JsonNode stencilNode, Map<Long, Long> iconMap, Map<Long, Long> scriptMap) {
        // Rewrites old ids carried over from an exported zip: each fieldTypes entry's customIconId
        // goes through iconMap, and each scriptFiles item's id through scriptMap. Ids missing from
        // the maps stay as they are. Example: customIconId 12 with iconMap {12 -> 40} becomes 40.
        JsonNode fieldTypesNode = stencilNode.get("fieldTypes");
        if (fieldTypesNode != null) {
            for (JsonNode fieldTypeNode : fieldTypesNode) {

                // Update custom icon id
                JsonNode customIconNode = fieldTypeNode.get("customIconId");
                if (customIconNode != null && !customIconNode.isNull()) {
                    Long customIconId = customIconNode.asLong();
                    // The cast below requires every fieldTypes element to be a JSON object.
                    if (iconMap.containsKey(customIconId)) {
                        ((ObjectNode) fieldTypeNode).put("customIconId", iconMap.get(customIconId));
                    }
                }

                // Update scripts
                JsonNode scriptFileArray = fieldTypeNode.get("scriptFiles");
                if (scriptFileArray != null && !scriptFileArray.isNull()) {
                    for (JsonNode scriptFileNode : scriptFileArray) {
                        JsonNode fileIdNode = scriptFileNode.get("id");
                        if (fileIdNode != null && !fileIdNode.isNull()) {
                            Long fileId = fileIdNode.asLong();
                            if (scriptMap.containsKey(fileId)) {
                                ((ObjectNode) scriptFileNode).put("id", scriptMap.get(fileId));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Step-set variant of the icon remap over stepTypes; only icons are remapped for this type.
     */
    protected void updateStepStencilReferenceIds(JsonNode stencilNode, Map<Long, Long> iconMap) {
        JsonNode stepTypesNode = stencilNode.get("stepTypes");
        if (stepTypesNode != null) {
            for (JsonNode stepTypeNode : stepTypesNode) {
                // Update custom icon id
                JsonNode customIconNode = stepTypeNode.get("customIconId");
                if (customIconNode != null && !customIconNode.isNull()) {
                    Long customIconId = customIconNode.asLong();
                    if (iconMap.containsKey(customIconId)) {
                        ((ObjectNode) stepTypeNode).put("customIconId", iconMap.get(customIconId));
                    }
                }
            }
        }
    }

    /**
     * BPMN variant of the icon remap over the stencils array.
     */
    protected void updateBpmnStencilReferenceIds(JsonNode stencilNode, Map<Long, Long> iconMap) {
        JsonNode itemArrayNode = stencilNode.get("stencils");
        if (itemArrayNode != null) {
            for (JsonNode itemNode : itemArrayNode) {
                // Update custom icon id
                JsonNode customIconNode = itemNode.get("customIconId");
                if (customIconNode != null && !customIconNode.isNull()) {
                    Long customIconId = customIconNode.asLong();
                    if (iconMap.containsKey(customIconId)) {
                        ((ObjectNode) itemNode).put("customIconId", iconMap.get(customIconId));
                    }
                }
            }
        }
    }

    /**
     * Walks the zip entries in order, reducing each path to the part after its first slash. A
     * .json entry becomes the set definition and, when it has stencilInfoAttributes, supplies
     * name, description, type, content type, dates and owner. Entries under icons/ are saved at
     * once and entries under scripts/ are collected; all others are ignored. Any failure is logged
     * and raised as a server error, and the stream is closed in every case.
     */
    protected StencilSet readZipFile(InputStream inputStream, Map<Long, Long> iconMap, List<ScriptFile> scriptList) {
        StencilSet stencil = new StencilSet();

        ZipInputStream zipInputStream = null;
        try {
            zipInputStream = new ZipInputStream(inputStream);
            ZipEntry zipEntry = zipInputStream.getNextEntry();
            while (zipEntry != null) {
                String zipEntryName = zipEntry.getName();

                String filename = null;
                // Example: "icons/12-star.png" gives filename "12-star.png", and a nested
                // "a/b/c.json" gives "b/c.json".
                if (zipEntryName.contains("/")) {
                    filename = zipEntryName.substring(zipEntryName.indexOf("/") + 1);
                } else {
                    filename = zipEntryName;
                }

                // The suffix test comes first, so an entry under icons/ or scripts/ that ends in
                // .json is also read as the definition, and with several .json entries the last
                // one's bytes win. toByteArray on a ZipInputStream reads only to the end of the
                // current entry.
                if (filename.endsWith(".json")) {
                    // Stencil json itself (filename is not fixed)
                    stencil.setStencilSetJson(IOUtils.toByteArray(zipInputStream));
                    // Extract stencil name from json
                    if (stencil.getStencilSetJson() != null) {
                        JsonNode stencilNode = objectMapper.readTree(stencil.getStencilSetJson());
                        JsonNode stencilInfoAttributes = stencilNode.get("stencilInfoAttributes");
                        if (stencilInfoAttributes != null) {

                            User currentUser = SecurityUtils.getCurrentUserObject();

                            stencil.setName(getJsonTextValue("name", stencilInfoAttributes));
                            stencil.setDescription(getJsonTextValue("description", stencilInfoAttributes));

                            // A non-numeric stencilType becomes 0 through asInt; a missing one
                            // leaves whatever default the new StencilSet has.
                            Integer stencilType = getJsonIntegerValue("stencilType", stencilInfoAttributes);
                            if (stencilType != null) {
                                stencil.setStencilType(stencilType);
                            }

                            stencil.setContentType(getJsonTextValue("contentType", stencilInfoAttributes));
                            stencil.setCreated(new Date());
                            stencil.setUser(currentUser);
                            stencil.setLastUpdated(new Date());
                            stencil.setLastUpdatedBy(currentUser);
                            stencil.setVersion(1);

                        }
                    }

                } else if (zipEntryName.startsWith("icons/")) {
                    // Icon
                    String iconName = filename.substring(filename.indexOf("/") + 1);
                    // The id is the text before the first "-": "12-star.png" gives id 12 and
                    // filename "star.png". A name with no "-" or a non-numeric prefix throws and
                    // aborts the whole import.
                    Long iconId = Long.valueOf(iconName.substring(0, iconName.indexOf("-")));
                    String iconFilename = iconName.substring(iconName.indexOf("-") + 1);
                    ImageUpload imageUpload = saveImage(iconFilename, zipInputStream);
                    // Keep old to new id to update stencils
                    iconMap.put(iconId, imageUpload.getId());

                } else if (zipEntryName.startsWith("scripts/")){
                    // Script file
                    String scriptName = filename.substring(filename.indexOf("/") + 1);
                    // Same "<id>-<filename>" parsing as for icons; the old id is kept on the
                    // unsaved ScriptFile so importStencilData can map it to the new one.
                    Long scriptId = Long.valueOf(scriptName.substring(0, scriptName.indexOf("-")));
                    String scriptFilename = scriptName.substring(scriptName.indexOf("-") + 1);
                    ScriptFile scriptFile = createScriptFile(scriptFilename, zipInputStream);
                    scriptFile.setId(scriptId);
                    // Needs to be saved in DB, after stencil is saved, which matches the old id
                    // to the new one
                    scriptList.add(scriptFile);
                }

                zipEntry = zipInputStream.getNextEntry();
            }
            
        } catch (Exception e) {
            logger.error("Error reading stencil zip file", e);
            throw new InternalServerErrorException("Error reading stencil zip file");
            
        } finally {
            StreamUtils.close(zipInputStream);
        }

        return stencil;
    }

    /**
     * Stores the current entry's bytes in content storage without a length, takes the size from
     * the stored object, and fills owner and tenant from the current user. The row is returned
     * unsaved and without a stencil set id, since that id exists only after the set is saved.
     */
    protected ScriptFile createScriptFile(String filename, InputStream scriptStream) throws Exception {
        User currentUser = SecurityUtils.getCurrentUserObject();

        ScriptFile scriptFile = new ScriptFile();
        scriptFile.setName(filename);
        scriptFile.setCreated(new Date());
        scriptFile.setCreatedBy(currentUser);
        
        // Save in content storage
        ContentObject contentObject = contentStorage.createContentObject(scriptStream, null, false);

        scriptFile.setContentStoreId(contentObject.getId());
        scriptFile.setContentSize(contentObject.getContentLength());
        scriptFile.setFilename(filename);
        scriptFile.setScriptType(1);
        scriptFile.setTenantId(currentUser.getTenantId());

        // Needs to be saved in db later, as stencil needs to be saved first to match the old
        // and the new id
        return scriptFile;
    }
    
    /**
     * Unlike scripts, images go straight into the repository with their bytes, so their new id is
     * known while the zip is still being read. Failures become a server error naming the file.
     */
    protected ImageUpload saveImage(String filename, InputStream imageStream) {
        User currentUser = SecurityUtils.getCurrentUserObject();
        try {
            ImageUpload imageUpload = new ImageUpload();
            imageUpload.setName(filename);
            imageUpload.setCreated(new Date());
            imageUpload.setUserId(currentUser.getId());
            imageUpload.setImage(IOUtils.toByteArray(imageStream));

            imageUploadRepository.save(imageUpload);
            
            return imageUpload;

        } catch (Exception e) {
            logger.error("Error saving image " + filename, e);
            throw new InternalServerErrorException("Error saving image " + filename);
        }
    }
    
    /**
     * Returns null for a missing key or a JSON null; any other node is converted with asText, so
     * the number 5 gives "5".
     */
    protected String getJsonTextValue(String name, JsonNode objectNode) {
        String textValue = null;
        if (objectNode.get(name) != null && !objectNode.get(name).isNull()) {
            textValue = objectNode.get(name).asText();
        }
        return textValue;
    }

    /**
     * Returns null for a missing key or a JSON null; otherwise returns asInt, which yields 0 for a
     * value that cannot be read as a number.
     */
    protected Integer getJsonIntegerValue(String name, JsonNode objectNode) {
        Integer intValue = null;
        if (objectNode.get(name) != null && !objectNode.get(name).isNull()) {
            intValue = objectNode.get(name).asInt();
        }
        return intValue;
    }

    /**
     * Adds one icons/<id>-<name> entry for each stencil whose customIconId resolves to a stored
     * image, and skips unknown ids. The id written is the image's own, which import later maps to
     * a new one.
     */
    protected void createBpmnStencilZipEntries(JsonNode stencilNode, ZipOutputStream zipOutputStream) throws Exception {
        JsonNode itemArrayNode = stencilNode.get("stencils");
        if (itemArrayNode != null) {
            for (JsonNode itemNode : itemArrayNode) {
                JsonNode customIconNode = itemNode.get("customIconId");
                if (customIconNode != null && !customIconNode.isNull()) {
                    Long customIconId = customIconNode.asLong();
                    ImageUpload imageUpload = imageUploadRepository.findById(customIconId).orElse(null);
                    if (imageUpload != null) {
                        createZipEntry(zipOutputStream, "icons/" + imageUpload.getId() + "-" + imageUpload.getName(), imageUpload.getImage());
                    }
                }
            }
        }
    }
    
    /**
     * Same icon export as the BPMN variant, applied over stepTypes.
     */
    protected void createStepStencilZipEntries(JsonNode stencilNode, ZipOutputStream zipOutputStream) throws Exception {
        JsonNode stepTypesNode = stencilNode.get("stepTypes");
        if (stepTypesNode != null) {
            for (JsonNode stepTypeNode : stepTypesNode) {
                JsonNode customIconNode = stepTypeNode.get("customIconId");
                if (customIconNode != null && !customIconNode.isNull()) {
                    Long customIconId = customIconNode.asLong();
                    
                    ImageUpload imageUpload = imageUploadRepository.findById(customIconId).orElse(null);
                    if (imageUpload != null) {
                        createZipEntry(zipOutputStream, "icons/" + imageUpload.getId() + "-" + imageUpload.getName(), imageUpload.getImage());
                    }
                }
            }
        }
    }
    
    /**
     * Indexes this set's scripts by id, then for each field type exports its custom icon and each
     * referenced script that has stored content. A written script is removed from the map, so a
     * script referenced by several field types goes into the archive once. Scripts not referenced
     * in the JSON are left out.
     */
    protected void createFormStencilZipEntries(Long stencilSetId, JsonNode stencilNode, ZipOutputStream zipOutputStream) throws Exception {
        
        List<ScriptFile> scriptFiles = scriptFilesRepository.findByStencilSetId(stencilSetId);
        Map<Long, ScriptFile> scriptFileMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(scriptFiles)) {
            for (ScriptFile scriptFile : scriptFiles) {
                scriptFileMap.put(scriptFile.getId(), scriptFile);
            }
        }

        JsonNode fieldTypesNode = stencilNode.get("fieldTypes");
        if (fieldTypesNode != null) {
            for (JsonNode fieldTypeNode : fieldTypesNode) {
    
                // Process custom icons
                JsonNode customIconNode = fieldTypeNode.get("customIconId");
                if (customIconNode != null && !customIconNode.isNull()) {
                    Long customIconId = customIconNode.asLong();
                    
                    ImageUpload imageUpload = imageUploadRepository.findById(customIconId).orElse(null);
                    if (imageUpload != null) {
                        createZipEntry(zipOutputStream, "icons/" + imageUpload.getId() + "-" + imageUpload.getName(), imageUpload.getImage());
                    }
                }
                
                // Process scripts
                JsonNode scriptFileArray = fieldTypeNode.get("scriptFiles");
                if (scriptFileArray != null && !scriptFileArray.isNull()) {
                    for (JsonNode scriptFileNode : scriptFileArray) {
                        JsonNode fileIdNode = scriptFileNode.get("id");
                        if (fileIdNode != null && !fileIdNode.isNull()) {
                            if (scriptFileMap.containsKey(fileIdNode.asLong())) {
                                ScriptFile scriptFile = scriptFileMap.get(fileIdNode.asLong());
                                // A script without a content store id is not exported and stays in
                                // the map.
                                if (scriptFile.getContentStoreId() != null) {
                                    createZipEntry(zipOutputStream, "scripts/" + scriptFile.getId() + "-" + scriptFile.getFilename(),
                                            contentStorage.getContentObject(scriptFile.getContentStoreId()).getContent());
                                    scriptFileMap.remove(fileIdNode.asLong());
                                }
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Turns share rows into representations in share-list order, since a LinkedHashMap preserves
     * insertion order. A set reached through several shares keeps the permission of its first row,
     * and tenant managers get WRITE regardless of the share.
     */
    protected Collection<StencilSetRepresentation> getStencilSets(List<StencilSetShareInfo> shareList, Long userId) {
        Map<Long, StencilSetRepresentation> stencilMap = new LinkedHashMap<>();

        if (CollectionUtils.isNotEmpty(shareList)) {

            List<Long> addedModelIds = new ArrayList<>();
            // Rows the user shared themself are dropped; example: for user 7, a row with sharedBy
            // 7 is skipped even when it targets a group the user belongs to.
            for (StencilSetShareInfo stencilSetShareInfo : shareList) {

                // skip shares made by the user itself
                if (userId.equals(stencilSetShareInfo.getSharedBy().getId()) == false) {

                    // First-seen wins: a later share of the same set, even one granting WRITE,
                    // does not replace the earlier entry.
                    if (addedModelIds.contains(stencilSetShareInfo.getStencilSet().getId()) == false) {

                        addedModelIds.add(stencilSetShareInfo.getStencilSet().getId());
                        StencilSetRepresentation stencil = new StencilSetRepresentation(stencilSetShareInfo.getStencilSet());

                        if (SecurityUtils.currentUserCanManageTenant(stencilSetShareInfo.getStencilSet().getUser().getTenantId())) {
                            stencil.setSharePermission(SharePermission.WRITE);
                        } else {
                            stencil.setSharePermission(stencilSetShareInfo.getPermission());
                        }

                        stencilMap.put(stencilSetShareInfo.getStencilSet().getId(), stencil);
                    }
                }
            }
        }

        // Values come back in the order of shareList.
        return stencilMap.values();
    }

    /**
     * Writes one complete entry: open it, write all bytes, close it. Within one archive, two
     * entries may not share a name.
     */
    protected void createZipEntry(ZipOutputStream zipOutputStream, String filename, byte[] content) throws Exception {
        ZipEntry entry = new ZipEntry(filename);
        zipOutputStream.putNextEntry(entry);
        zipOutputStream.write(content);
        zipOutputStream.closeEntry();
    }
    
    /**
     * Stream variant: buffers the whole stream in memory, writes it as one entry, then closes the
     * source stream.
     */
    protected void createZipEntry(ZipOutputStream zipOutputStream, String filename, InputStream contentStream) throws Exception {
        ZipEntry entry = new ZipEntry(filename);
        zipOutputStream.putNextEntry(entry);
        zipOutputStream.write(IOUtils.toByteArray(contentStream));
        zipOutputStream.closeEntry();
        IOUtils.closeQuietly(contentStream);
    }

    /**
     * Result of getStencilSet: the loaded set plus the share that granted access. shareInfo is
     * null for tenant managers, for owners, and for readers admitted only by the tenant-wide
     * capability.
     */
    protected class StencilInfoWrapper {

        protected StencilSet stencilSet;
        protected StencilSetShareInfo shareInfo;

        public StencilInfoWrapper(StencilSet stencilSet, StencilSetShareInfo shareInfo) {
            this.stencilSet = stencilSet;
            this.shareInfo = shareInfo;
        }

        public StencilSet getStencilSet() {
            return stencilSet;
        }

        public StencilSetShareInfo getShareInfo() {
            return shareInfo;
        }
    }

    /**
     * Orders representations by name ignoring case, by comparing lowercased names.
     */
    protected class StencilNameComparator implements Comparator<StencilSetRepresentation> {
        @Override
        public int compare(StencilSetRepresentation s1, StencilSetRepresentation s2) {
            return s1.getName().toLowerCase().compareTo(s2.getName().toLowerCase());
        }
    }

    /**
     * Orders representations newest lastUpdated first; entries without a date are placed after
     * dated ones.
     */
    protected class StencilLastUpdatedComparator implements Comparator<StencilSetRepresentation> {
        @Override
        public int compare(StencilSetRepresentation s1, StencilSetRepresentation s2) {
            if (s1.getLastUpdated() == null) {
                return 1;
            } else if (s2.getLastUpdated() == null) {
                return -1;
            } else {
                return s2.getLastUpdated().compareTo(s1.getLastUpdated());
            }
        }
    }

    /**
     * Turns search text into a LIKE pattern with % on both sides, or null when the text is null or
     * shorter than MIN_FILTER_LENGTH after trimming; callers treat null as no filtering.
     */
    protected String isValidFilterText(String filterText) {
        String validFilter = null;
        if (filterText != null) {
            String trimmed = StringUtils.trim(filterText);
            if (trimmed.length() >= MIN_FILTER_LENGTH) {
                validFilter = "%" + trimmed + "%";
            }
        }
        return validFilter;
    }

    /**
     * Maps a sort key to a single-property Sort. prefixWithProcessModel is true for queries whose
     * rows are shares or favorites, where the set's fields are reached through the stencilSet
     * path. Example: "nameDesc" with the prefix gives stencilSet.name descending, while an unknown
     * or null key gives lastUpdated descending.
     */
    protected Sort getSort(String sort, boolean prefixWithProcessModel) {
        String propName = null;
        Sort.Direction direction = null;
        if (SORT_NAME_ASC.equals(sort)) {
            if (prefixWithProcessModel) {
                propName = "stencilSet.name";
            } else {
                propName = "name";
            }
            direction = Sort.Direction.ASC;

        } else if (SORT_NAME_DESC.equals(sort)) {
            if (prefixWithProcessModel) {
                propName = "stencilSet.name";
            } else {
                propName = "name";
            }
            direction = Sort.Direction.DESC;

        } else if (SORT_MODIFIED_ASC.equals(sort)) {
            if (prefixWithProcessModel) {
                propName = "stencilSet.lastUpdated";
            } else {
                propName = "lastUpdated";
            }
            direction = Sort.Direction.ASC;

        } else {
            if (prefixWithProcessModel) {
                propName = "stencilSet.lastUpdated";
            } else {
                propName = "lastUpdated";
            }
            direction = Sort.Direction.DESC;
        }

        return Sort.by(direction, propName);
    }
}
