/*
 * Manages the shares that give users and groups access to a stencil set, running each public call
 * in a transaction. Sharing looks for an existing share for the same user or group and reuses it.
 * Every save resets the permission, the sharer and the share date, so no duplicate rows are
 * created for one grantee.
 */
package com.welvaren.service.editor;

import com.welvaren.domain.editor.SharePermission;
import com.welvaren.domain.editor.StencilSet;
import com.welvaren.domain.editor.StencilSetShareInfo;
import com.welvaren.domain.idm.Group;
import com.welvaren.domain.idm.User;
import com.welvaren.repository.editor.StencilSetShareInfoRepository;
import com.welvaren.security.SecurityUtils;

import java.util.Date;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Shares of a stencil set with users and groups. Sharing again with the same user or group changes
 * the permission of the existing share.
 */
@Service
@Transactional
public class StencilSetShareService {

    @Autowired
    protected StencilSetShareInfoRepository shareInfoRepository;

    /**
     * Searches by user only; a match found here is updated in place.
     */
    public StencilSetShareInfo shareModelWithUser(StencilSet stencilSet, User user, SharePermission permission) {
        StencilSetShareInfo shareInfo = findShare(stencilSet, user, null);
        shareInfo.setUser(user);
        return save(shareInfo, stencilSet, permission);
    }

    public StencilSetShareInfo shareModelWithGroup(StencilSet stencilSet, Group group, SharePermission permission) {
        StencilSetShareInfo shareInfo = findShare(stencilSet, null, group);
        shareInfo.setGroup(group);
        return save(shareInfo, stencilSet, permission);
    }

    /** A share id that does not belong to the stencil set is ignored. */
    public void deleteShareInfo(StencilSet stencilSet, Long shareInfoId) {
        // The lookup uses both the stencil set id and the share id, so a share that belongs to
        // another set is not found and not deleted.
        StencilSetShareInfo shareInfo = shareInfoRepository.findByStencilSetIdAndId(stencilSet.getId(), shareInfoId);
        if (shareInfo != null) {
            shareInfoRepository.delete(shareInfo);
        }
    }

    protected StencilSetShareInfo findShare(StencilSet stencilSet, User user, Group group) {
        // Loads every share of the set, unpaged and oldest first, so where two shares match the
        // same grantee the oldest one wins.
        for (StencilSetShareInfo shareInfo : shareInfoRepository.findByStencilSetIdOrderByShareDateAsc(stencilSet.getId(), Pageable.unpaged())) {
            // Matches on ids through Objects.equals; the null side passed in by each caller never
            // matches.
            if ((user != null && shareInfo.getUser() != null && Objects.equals(user.getId(), shareInfo.getUser().getId()))
                    || (group != null && shareInfo.getGroup() != null && Objects.equals(group.getId(), shareInfo.getGroup().getId()))) {
                return shareInfo;
            }
        }
        // An unsaved share when nothing matches; the following save inserts it.
        return new StencilSetShareInfo();
    }

    protected StencilSetShareInfo save(StencilSetShareInfo shareInfo, StencilSet stencilSet, SharePermission permission) {
        shareInfo.setStencilSet(stencilSet);
        // A null permission falls back to READ.
        shareInfo.setPermission(permission != null ? permission : SharePermission.READ);
        // Each re-share replaces the recorded sharer with the current user and moves the share
        // date to now.
        shareInfo.setSharedBy(SecurityUtils.getCurrentUserObject());
        shareInfo.setShareDate(new Date());
        return shareInfoRepository.save(shareInfo);
    }
}
