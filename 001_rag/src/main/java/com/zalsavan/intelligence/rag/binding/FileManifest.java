package com.zalsavan.intelligence.rag.binding;

import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The fingerprint manifest of one Knowledge source: path ↔ content fingerprint ↔
 * the chunks that fingerprint produced.
 *
 * <p>An unchanged file is looked up by its key and its chunks are reused from the
 * manifest. Only changed/new files (and their removals) are reported so the caller
 * can apply the minimal set-difference against the store.
 *
 * <p>A {@link Kind#SKIPPED} entry records a file the walk skipped rather than
 * ingested.
 */
public final class FileManifest {

    /** An invalidated manifest cannot be fingerprint-equal to any live manifest. */
    private static final String INVALIDATED_PREFIX = "invalidated:";

    /**
     * Shared instance for every empty manifest; of() returns it for an empty map, so no extra
     * empty manifests are built.
     */
    private static final FileManifest EMPTY = new FileManifest(Map.of());

    /** A manifest with no entries. */
    public static FileManifest empty() {
        return EMPTY;
    }

    private final Map<String, Entry> entries;

    private FileManifest(Map<String, Entry> entries) {
        this.entries = entries;
    }

    /** A copy whose fingerprints are prefixed so they never match a live manifest. */
    public FileManifest invalidated() {
        Map<String, Entry> invalidated = new LinkedHashMap<>();
        entries.forEach((path, entry) -> invalidated.put(path, entry.invalidated()));
        // Every construction path ends in an unmodifiable map, so entries() can hand out the map
        // directly. Map.copyOf rejects null keys and values.
        return new FileManifest(Map.copyOf(invalidated));
    }

    static FileManifest of(Map<String, Entry> entries) {
        // Map.copyOf throws on a null path or entry.
        return entries.isEmpty() ? EMPTY : new FileManifest(Map.copyOf(entries));
    }

    /** The recorded entry for a path, or {@code null} when the file is new. */
    Entry entry(String path) {
        return entries.get(path);
    }

    /** Path → entry. */
    Map<String, Entry> entries() {
        return entries;
    }

    @Override
    public String toString() {
        return "FileManifest[files=" + entries.size() + "]";
    }

    /**
     * What the walk recorded for a file: an ingested entry with its
     * {@link FileIngestionService.IngestedChunk}s, or a skipped one.
     */
    enum Kind {
        INGESTED,
        SKIPPED
    }

    /**
     * Best-effort file signature: size, last-modified time, file key and change time.
     */
    record FileStat(long size, FileTime lastModifiedTime, Object fileKey, FileTime changeTime) {

        /**
         * Only the modification time is required. fileKey and changeTime may be null, and
         * BasicFileAttributes may report no file key.
         */
        FileStat {
            Objects.requireNonNull(lastModifiedTime, "lastModifiedTime");
        }

        static FileStat of(BasicFileAttributes attributes, FileTime changeTime) {
            return new FileStat(attributes.size(), attributes.lastModifiedTime(),
                    attributes.fileKey(), changeTime);
        }
    }

    /**
     * One ingested/skipped file's fingerprint plus the chunks it produced.
     */
    record Entry(FileStat stat, boolean racy, Kind kind, String contentHash,
                 String fingerprint, String formatName,
                 String extractorId, String extractorVersion,
                 List<FileIngestionService.IngestedChunk> chunks,
                 ChunkingSourceLoader.Original original, long admittedDecodedBytes) {

        Entry {
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(contentHash, "contentHash");
            Objects.requireNonNull(fingerprint, "fingerprint");
            Objects.requireNonNull(formatName, "formatName");
            Objects.requireNonNull(extractorId, "extractorId");
            Objects.requireNonNull(extractorVersion, "extractorVersion");
            // Copying rejects a null chunk list or null chunk elements. stat and original are not
            // checked and may be null.
            chunks = List.copyOf(chunks);
        }

        boolean ingested() {
            return kind == Kind.INGESTED;
        }

        /** Chunk ids this entry produced — the set-difference unit against the store. */
        List<String> chunkIds() {
            // One id per chunk, in chunk order, with duplicates kept.
            return chunks.stream().map(chunk -> chunk.document().id()).toList();
        }

        /**
         * Idempotent: an already prefixed fingerprint is not prefixed again. Kind and chunks are
         * kept, so a later reconcile still removes this entry's chunks.
         */
        private Entry invalidated() {
            return new Entry(stat, racy, kind, contentHash,
                    fingerprint.startsWith(INVALIDATED_PREFIX)
                            ? fingerprint : INVALIDATED_PREFIX + fingerprint,
                    formatName, extractorId, extractorVersion, chunks, original,
                    admittedDecodedBytes);
        }
    }
}
