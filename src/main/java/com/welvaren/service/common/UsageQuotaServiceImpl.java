package com.welvaren.service.common;

import com.welvaren.domain.idm.User;
import com.welvaren.repository.runtime.RelatedContentRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * The content size quota: the content a user has stored, together with a new file, must stay
 * within quota.content.max-total-size bytes (a negative value, the default, means no limit).
 */
@Service
public class UsageQuotaServiceImpl implements UsageQuotaService {

    @Autowired
    protected RelatedContentRepository relatedContentRepository;

    @Value("${quota.content.max-total-size:-1}")
    protected long maxTotalContentSize;

    @Override
    public void checkFileLimit(User user, Long fileSize) {
        if (maxTotalContentSize < 0 || fileSize == null) {
            return;
        }

        long totalSize = fileSize;
        if (user != null) {
            Long storedSize = relatedContentRepository.sumStoredContentSizeByCreatedById(user.getId());
            if (storedSize != null) {
                totalSize += storedSize;
            }
        }

        if (totalSize > maxTotalContentSize) {
            throw new UsageQuotaExceededException("Storing this file of " + fileSize + " bytes would exceed the content size limit of "
                    + maxTotalContentSize + " bytes", UsageQuotaExceededException.QUOTA_TOTAL_CONTENT_SIZE, maxTotalContentSize);
        }
    }

    // The checks below have no limit defined in this application and no caller yet.

    @Override
    public void checkCreateRuntimeApp(User user) {
        throw new UnsupportedOperationException("No runtime app quota is defined");
    }

    @Override
    public void checkCreateRuntimeAppDefinition(User user) {
        throw new UnsupportedOperationException("No runtime app definition quota is defined");
    }

    @Override
    public void checkCreateAppDefinition(User user) {
        throw new UnsupportedOperationException("No app definition quota is defined");
    }

    @Override
    public void checkStartProcess(User user) {
        throw new UnsupportedOperationException("No process start quota is defined");
    }

}
