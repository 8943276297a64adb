/*
 * Keeps each policy object as a gzip-compressed UTF-8 file under the collections directory's
 * policies/storage folder, in a subfolder named after the first three characters of its id. An id
 * that would break OS filename or path limits, or that holds a character not allowed in paths,
 * gets a filename built from hash codes instead, so several ids can share one file. Reads
 * therefore compare the id stored inside the document and delete the file on a mismatch. Saving,
 * reading, existence checks and deletion all derive the path the same way through buildPath and
 * getPath, so those two must stay consistent.
 */
package com.ibm.bi.search.indexing.solr.policies;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.json.JsonParser;
import com.ibm.bi.search.async.StorageCleaner;
import com.ibm.bi.search.common.SearchException;
import com.ibm.bi.search.common.SearchMessageKeys;
import com.ibm.bi.search.constants.FieldNames;
import com.ibm.bi.search.constants.IndexNames;
import com.ibm.bi.search.util.SearchConfig;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Policies Index stored on disk.
 * Each policy is written gzip-compressed to its own file.
 */
public class OnDiskPoliciesIndex implements PoliciesIndex {

    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    
    private static final int FOLDER_PREFIX_LENGTH = 3; //A folder is created per the first letters in the id.
    /**
     * Used only in isPathTooLong: the three-character subfolder plus the separator before it and
     * the one after it.
     */
    private static final int FOLDER_PREFIX_LENGTH_PLUS_SLASHES = FOLDER_PREFIX_LENGTH + 2; //This will consider the two '/' separators to avoid exceeding the max path length
    private static final int MAX_FILENAME_LENGTH = 255; //This is the maximum allowed value in linux.
    private static final int MAX_PATH_LENGTH = 260; //This is the maximum allowed value in windows.
    private static final String DEFAULT_SUBFOLDER = "default"; //This folder is only used if the ID has invalid characters for an os path

    private static final String POLICIES = IndexNames.POLICIES.toString();
    private static final String STORAGE = "storage";
    /**
     * A match sends the subfolder prefix to the default folder and the filename to hashing.
     */
    private static final HashSet<Character> INVALID_CHARS = new HashSet<>(Arrays.asList('<', '>', ':', '"', '|', '?', '*', '/', '\\'));
    private final String storageFolder;
    private final StorageCleaner storageCleaner;

    public OnDiskPoliciesIndex() {
        this(new StorageCleaner());
    }

    protected OnDiskPoliciesIndex(StorageCleaner storageCleaner) {
        this.storageCleaner = storageCleaner;
        // Resolved once here and used by every path computation, including the length check in
        // isPathTooLong.
        this.storageFolder = buildStorageFolderPath();
        LOG.info("Policies storage folder: {}", this.storageFolder);
    }

    private String buildStorageFolderPath() {
        Path storagePath = Paths.get(
            SearchConfig.getCollectionsDirectory(),
            POLICIES,
            STORAGE
        );
        return new File(storagePath.toString()).getAbsolutePath();
    }

    protected String getStorageFolder() {
        return storageFolder;
    }

    @Override
    public void savePolicy(String id, SearchPolicyObject policyObject) {
        try {
            // The folder is created first, then Files.write creates or overwrites the file, so
            // saving an existing id replaces its content.
            Files.write(getOrCreatePath(id), compress(policyObject.toString()));
        } catch (IOException e) {
            throw SearchException.wrap(e, "Failed to write object to policies storage, id: {}", id);
        }
    }

    private Path getOrCreatePath(String id) throws IOException {
        String folder = buildPath(id);
        FileUtils.forceMkdir(new File(folder));
        return getPath(folder, id);
    }

    private String buildPath(String id) {
        // StringUtils.substring tolerates short ids, so "ab" gives subfolder "ab". The id "a/bcd"
        // gives "a/b", which contains '/', so the "default" folder is used instead. The subfolder
        // always comes from the raw id, even when the filename is hashed.
        String subfolder = StringUtils.substring(id, 0, FOLDER_PREFIX_LENGTH);
        if (hasInvalidCharacter(subfolder)){
            subfolder = DEFAULT_SUBFOLDER;
        }
        return Paths.get(storageFolder, subfolder).toString();
    }

    private Path getPath(String folder, String id) {
        String filename = compressIfNeeded(id);
        return Paths.get(folder, filename);
    }

    /**
     * Check if the id would be invalid as a path for the OS, and if so, generate a hashcode out of it.
     */
    private String compressIfNeeded(String id) {
        // Example: with a 100-character storage folder, isPathTooLong allows ids of up to 155
        // characters (100 + 5 + 155 = 260). A 156-character id is hashed even though it is under
        // the 255-character filename limit.
        if(isTooLong(id) || hasInvalidCharacter(id)) {
            return generateUniqueHashcode(id);
        }
        return id;
    }

    private boolean isTooLong(String id) {
        return isFilenameTooLong(id) || isPathTooLong(id);
    }

    private boolean hasInvalidCharacter(String id) {
        // The id must not be null, since it is walked character by character.
        for (char letter : id.toCharArray()) {
            if(INVALID_CHARS.contains(letter)) {
                return true;
            }
        }
        return false;
    }

    private boolean isFilenameTooLong(String id) {
        return id.length() > MAX_FILENAME_LENGTH;
    }

    private boolean isPathTooLong(String id) {
        return storageFolder.length() + FOLDER_PREFIX_LENGTH_PLUS_SLASHES + id.length() > MAX_PATH_LENGTH;
    }

    private String generateUniqueHashcode(String id) {

        //Concatenate the hashcodes of the id and of its two halves
        int split = id.length() / 2;
        // The result has the form "<id hash>.<left hash>.<right hash>". For "abcd" the split is 2,
        // which gives "2987074.3105.3169". Hash codes can be negative and can collide, which
        // failIfWrongDocumentWasRetrieved detects on read.
        String left = id.substring(0, split);
        String right = id.substring(split);
        return "" + id.hashCode() + '.' + left.hashCode() + '.' + right.hashCode();
    }

    @Override
    public void deletePolicy(String id) {
        try {
            // Deleting an id that has no file is not an error.
            Files.deleteIfExists(getPath(id));
        } catch (IOException e) {
            throw SearchException.wrap(e, "Failed to delete object from policies storage, id: {}", id);
        }
    }

    protected Path getPath(String id) {
        String folder = buildPath(id);
        return getPath(folder, id);
    }

    @Override
    public boolean hasPolicy(String id) {
        // Checks only that the derived file exists, so a hashed file written for another id also
        // counts.
        return Files.exists(getPath(id));
    }

    @Override
    public SearchPolicyObject getPolicy(String id) {
        byte[] compressedPolicy;
        try {
            // Any read failure, a missing file included, is treated as "not found" and yields null
            // instead of an exception.
            compressedPolicy = Files.readAllBytes(getPath(id));
        } catch (IOException e) {
            LOG.trace("Policies object not found, id: {}", id);
            return null;
        }
        if (ArrayUtils.isEmpty(compressedPolicy)) {
            LOG.warn("Policy object was found but it's empty, id: {}", id);
            return null;
        }
        return parsePolicyObject(id, compressedPolicy);
    }

    private SearchPolicyObject parsePolicyObject(String id, byte[] compressedPolicy) {
        try {
            // Decompression failures, JSON failures and a non-object JSON value that fails the
            // cast are all wrapped into one SearchException.
            JsonObject doc = parseJsonObject(decompress(compressedPolicy));
            return buildPolicyObject(id, doc);
        } catch (Exception e) {
            throw SearchException.wrap(e, "Failed to parse policy JSON, id: {}", id);
        }
    }

    private JsonObject parseJsonObject(String s) throws IOException {
        return (JsonObject) new JsonParser().parse(new StringReader(s));
    }

    private SearchPolicyObject buildPolicyObject(String id, JsonObject document) {
        failIfWrongDocumentWasRetrieved(document,id);
        return new SearchPolicyObject(document);
    }

    private void failIfWrongDocumentWasRetrieved(JsonObject document, String expectedId) {
        // The stored document's id field must equal the requested id. On a mismatch, for example
        // when another id hashed to the same file, the file is deleted and the read fails with an
        // internal error.
        String id = document.getString(FieldNames.ID.toString());
        if (!StringUtils.equals(id, expectedId)) {
            LOG.warn("Policy object ID mismatch detected. Retrieved: {}, expected: {}", id, expectedId);
            deletePolicy(expectedId);
            throw new SearchException(SearchMessageKeys.INTERNAL_ERROR, "Policy object [" + expectedId + "] deleted because it had the wrong id: " + id);
        }
    }

    private static byte[] compress(String policy) throws IOException {
        if (StringUtils.isBlank(policy)) {
            throw SearchException.wrap(new IllegalArgumentException(), "policy cannot be blank");
        }
        ByteArrayOutputStream policyStream = new ByteArrayOutputStream();
        // The gzip stream must be closed before toByteArray so the compressed trailer is flushed
        // into the buffer.
        try (GZIPOutputStream gzip = new GZIPOutputStream(policyStream)) {
            gzip.write(policy.getBytes(StandardCharsets.UTF_8));
        }
        return policyStream.toByteArray();
    }

    private static String decompress(byte[] policy) throws IOException {
        try (GZIPInputStream policyStream = new GZIPInputStream(new ByteArrayInputStream(policy))) {
            BufferedReader bf = new BufferedReader(new InputStreamReader(policyStream, StandardCharsets.UTF_8));
            String line;
            StringBuilder decompressed = new StringBuilder();
            // Lines are appended without their terminators, so the returned text contains no
            // newline characters.
            while ((line = bf.readLine()) != null) {
                decompressed.append(line);
            }
            return decompressed.toString();
        }
    }

    @Override
    public void deleteStorage() {
        LOG.debug("Deleting local storage: [{}]", this.storageFolder);
        // The folder is handed to the storage cleaner instead of being deleted here.
        storageCleaner.deleteLater(this.storageFolder);
    }
}
