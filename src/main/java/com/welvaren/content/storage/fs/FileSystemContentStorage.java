/*
 * Implements the storage interface over a local folder. initRootFolder resolves and creates the
 * folder once after injection, and every other method resolves ids against rootPath, so it must
 * have run before any call. Creating and updating share writeContent and differ only in who picks
 * the id: a fresh UUID or the caller.
 */
package com.welvaren.content.storage.fs;

import com.welvaren.content.storage.api.ContentObject;
import com.welvaren.content.storage.api.ContentStorage;
import com.welvaren.content.storage.api.ContentStorageException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import javax.annotation.PostConstruct;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Keeps every object as one file directly under the root folder named by the setting
 * contentstorage.fs.rootFolder. Ids are random UUIDs, so they are unique without coordination.
 * Content is first written to a temporary file in the same folder and then moved into place, so a
 * reader never sees a half-written object.
 */
@Component
public class FileSystemContentStorage implements ContentStorage {

    /**
     * Falls back to a welvaren-content folder inside the JVM's temporary directory when the
     * setting is absent.
     */
    @Value("${contentstorage.fs.rootFolder:${java.io.tmpdir}/welvaren-content}")
    protected String rootFolder;

    protected Path rootPath;

    @PostConstruct
    protected void initRootFolder() {
        rootPath = Paths.get(rootFolder).toAbsolutePath();
        try {
            // Also creates missing parent folders and does nothing when the folder already exists;
            // a failure here stops bean creation.
            Files.createDirectories(rootPath);
        } catch (IOException e) {
            throw new ContentStorageException("Could not create content storage folder " + rootPath, e);
        }
    }

    @Override
    public ContentObject createContentObject(InputStream contentStream, Long lengthHint) {
        return createContentObject(contentStream, lengthHint, false);
    }

    @Override
    public ContentObject createContentObject(InputStream contentStream, Long lengthHint, boolean autoCloseStream) {
        try {
            // A random UUID string, 36 characters with hyphens, becomes both the id and the file
            // name.
            String id = UUID.randomUUID().toString();
            return writeContent(id, contentStream);
        } finally {
            // Closing in finally means the stream is closed after a failed write too; lengthHint
            // plays no part in this storage.
            if (autoCloseStream) {
                IOUtils.closeQuietly(contentStream);
            }
        }
    }

    @Override
    public ContentObject getContentObject(String id) {
        Path file = rootPath.resolve(id);
        // A missing file and an id that names a folder both give the same not-found exception.
        if (!Files.isRegularFile(file)) {
            throw new ContentStorageException("No content object with id " + id);
        }
        return new FileSystemContentObject(id, file);
    }

    @Override
    public ContentObject updateContentObject(String id, InputStream contentStream, Long lengthHint) {
        // Uses the same temp-then-move write; the id is not looked up first, so an absent id
        // simply gets a new file.
        return writeContent(id, contentStream);
    }

    @Override
    public void deleteContentObject(String id) {
        try {
            Files.deleteIfExists(rootPath.resolve(id));
        } catch (IOException e) {
            throw new ContentStorageException("Could not delete content object " + id, e);
        }
    }

    protected ContentObject writeContent(String id, InputStream contentStream) {
        Path file = rootPath.resolve(id);
        Path tempFile = null;
        try {
            // The temporary file lives in rootPath itself, so the move stays on one file system,
            // which ATOMIC_MOVE needs; its name starts with the id and ends in .tmp.
            tempFile = Files.createTempFile(rootPath, id, ".tmp");
            Files.copy(contentStream, tempFile, StandardCopyOption.REPLACE_EXISTING);
            // The atomic replace means a reader of an updated object gets either the old bytes or
            // the new ones, never a mix.
            Files.move(tempFile, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return new FileSystemContentObject(id, file);

        } catch (IOException e) {
            // tempFile is null only when createTempFile itself failed; otherwise the partial file
            // is removed before the error is rethrown.
            if (tempFile != null) {
                try {
                    Files.deleteIfExists(tempFile);
                } catch (IOException ignored) {
                    // the write error below is the one that matters
                }
            }
            throw new ContentStorageException("Could not write content object " + id, e);
        }
    }

}
