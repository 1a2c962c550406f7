/*
 * Returns the current user's tenant's controller script or library script as text for an HTTP
 * response. Both methods take the same path: find the tenant's RuntimeScriptFile in the matching
 * cache, read its stored content through ContentStorage into a string, then set headers that
 * forbid caching.
 */
package com.welvaren.service.runtime;

import com.welvaren.content.storage.api.ContentStorage;
import com.welvaren.domain.runtime.RuntimeScriptFile;
import com.welvaren.security.SecurityUtils;
import com.welvaren.service.api.ScriptFileControllerCache;
import com.welvaren.service.api.ScriptFileLibraryCache;

import java.io.InputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AlfrescoScriptFileService {

    private final Logger logger = LoggerFactory.getLogger(AlfrescoScriptFileService.class);

    @Autowired
    protected ScriptFileControllerCache controllerCache;

    @Autowired
    protected ScriptFileLibraryCache libraryCache;

    @Autowired
    protected ContentStorage contentStorage;

    public String getControllers(HttpServletResponse response) {
        // Stays empty when there is no script file, no content id, or when reading fails, so
        // callers always get a non-null string.
        String result = "";
        RuntimeScriptFile scriptFile = controllerCache.getScriptFile(SecurityUtils.getCurrentUserObject().getTenantId());

        if (scriptFile != null && scriptFile.getContentStoreId() != null) {
            InputStream contentStream = contentStorage.getContentObject(scriptFile.getContentStoreId()).getContent();

            try {
                // The one-argument IOUtils.toString decodes with the platform default charset.
                result = IOUtils.toString(contentStream);

            } catch (Exception e) {
                logger.error("Error converting controller script file to String " + scriptFile.getId());

            } finally {
                // Runs on success and on failure, and ignores any error raised while closing.
                IOUtils.closeQuietly(contentStream);
            }
        }
        response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", 0);
        return result;
    }

    /**
     * Follows the same flow as getControllers, but reads the tenant's file from the library cache.
     */
    public String getLibraries(HttpServletResponse response) {
        String result = "";
        RuntimeScriptFile scriptFile = libraryCache.getScriptFile(SecurityUtils.getCurrentUserObject().getTenantId());

        if (scriptFile != null && scriptFile.getContentStoreId() != null) {
            InputStream contentStream = contentStorage.getContentObject(scriptFile.getContentStoreId()).getContent();

            try {
                result = IOUtils.toString(contentStream);

            } catch (Exception e) {
                logger.error("Error converting library script file to String " + scriptFile.getId());

            } finally {
                IOUtils.closeQuietly(contentStream);
            }
        }
        response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", 0);
        return result;
    }

}
