/*
 * Indexes a fixed copy of documents by hierarchy identifier and lazily builds, on first use, a
 * snapshot of three maps: identifier to document, identifier to parent identifier, and entry ID to
 * identifier. Building the snapshot rejects missing identifiers, duplicates, blank parents and
 * entry IDs that collide with another document's identifier. Every lookup method reads that shared
 * snapshot. validate then follows parent links from each document, reporting missing parents or
 * cycles.
 */
package com.zalsavan.intelligence.rag.hierarchy;

import com.zalsavan.intelligence.rag.RetrievedDocument;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Immutable-input index of hierarchy-bearing documents with cheap parent and lookup operations.
 */
public final class HierarchyIndex {

    /**
     * Metadata key read as the fallback identifier and as an alias that identifier maps to the
     * canonical hierarchy identifier.
     */
    private static final String ENTRY_ID = "entryId";

    private final List<RetrievedDocument> documents;
    /**
     * Null until first use; volatile so a thread that reads a non-null value sees a fully built
     * snapshot. Structural errors such as duplicate IDs therefore surface on the first lookup, not
     * in the constructor.
     */
    private volatile Snapshot snapshot;

    /** Creates an index and rejects a null collection or null documents. */
    public HierarchyIndex(List<RetrievedDocument> documents) {
        Objects.requireNonNull(documents, "documents");
        // List.copyOf throws NullPointerException on null elements, and later changes to the
        // caller's list do not reach the index.
        this.documents = List.copyOf(documents);
    }

    /** Returns the insertion-ordered documents supplied by the caller. */
    public List<RetrievedDocument> documents() {
        return documents;
    }

    /** Returns the number of indexed documents, excluding alias-only entry mappings. */
    public int size() {
        return snapshot().documentsById().size();
    }

    /**
     * Validates that every parent exists and that following parents from any document reaches a root
     * without visiting the same identifier twice.
     */
    public void validate() {
        // Identifiers shared across walks let each chain segment be checked once, even when many
        // documents share ancestors.
        Snapshot current = snapshot();
        Set<String> verified = new HashSet<>();
        for (RetrievedDocument document : documents) {
            walkToRoot(current, identifier(document), verified);
        }
    }

    /**
     * Example with A→B, B→C and C a root: the path becomes {A, B, C}, the loop breaks at C, and
     * all three are marked verified. With A→B→A, adding A again fails and the message reads "A ->
     * B -> A".
     */
    private static void walkToRoot(Snapshot snapshot, String start, Set<String> verified) {
        Set<String> path = new LinkedHashSet<>();
        String currentId = start;
        // A verified identifier already reached a root, so the walk can stop there.
        while (!verified.contains(currentId)) {
            if (!path.add(currentId)) {
                throw new HierarchyException(
                        "Hierarchy cycle detected on path " + String.join(" -> ", path) + " -> " + currentId);
            }
            // Parent values are looked up as canonical identifiers; entry-ID aliases are not
            // resolved here.
            String parentId = snapshot.parentIds().get(currentId);
            if (parentId == null) {
                break;
            }
            if (!snapshot.documentsById().containsKey(parentId)) {
                throw new HierarchyException(
                        "Hierarchy document '" + currentId + "' references missing parent '" + parentId + "'");
            }
            currentId = parentId;
        }
        // Reached only when no exception was thrown, so a failed walk marks nothing verified.
        verified.addAll(path);
    }

    /** Finds a document by hierarchy identifier. */
    public Optional<RetrievedDocument> find(String id) {
        Objects.requireNonNull(id, "id");
        return Optional.ofNullable(snapshot().documentsById().get(id));
    }

    /** Returns the hierarchy identifier for a document, accepting either canonical or entry-only IDs. */
    public String identifier(RetrievedDocument document) {
        Objects.requireNonNull(document, "document");
        String candidate = requireIdentifier(document);
        Snapshot current = snapshot();
        if (current.documentsById().containsKey(candidate)) {
            return candidate;
        }
        // An identifier matching neither map is returned unchanged.
        return current.hierarchyIdsByEntryId().getOrDefault(candidate, candidate);
    }

    /** Returns the optional parent identifier for an existing hierarchy document. */
    public Optional<String> parentId(String id) {
        Objects.requireNonNull(id, "id");
        // Empty for roots and for identifiers not in the index alike.
        return Optional.ofNullable(snapshot().parentIds().get(id));
    }

    /** Returns the explicit source-group override, falling back to {@link RetrievedDocument#source()}. */
    public String sourceGroup(RetrievedDocument document) {
        Objects.requireNonNull(document, "document");
        String configured = document.metadata().get(HierarchyMetadata.SOURCE);
        // A blank override counts as absent.
        return configured == null || configured.isBlank() ? document.source() : configured;
    }

    private Snapshot snapshot() {
        Snapshot current = snapshot;
        if (current != null) {
            return current;
        }
        synchronized (this) {
            current = snapshot;
            // Re-checked under the lock because another thread may have built the snapshot while
            // this one waited.
            if (current == null) {
                current = buildSnapshot();
                snapshot = current;
            }
            return current;
        }
    }

    private Snapshot buildSnapshot() {
        Map<String, RetrievedDocument> documentsById = new LinkedHashMap<>();
        Map<String, String> parentIds = new LinkedHashMap<>();
        Map<String, String> hierarchyIdsByEntryId = new LinkedHashMap<>();
        for (RetrievedDocument document : documents) {
            Objects.requireNonNull(document, "HierarchyIndex documents must not contain null");
            String id = requireIdentifier(document);
            RetrievedDocument previous = documentsById.putIfAbsent(id, document);
            if (previous != null) {
                throw new HierarchyException("Duplicate hierarchy document ID '" + id + "'");
            }
            String entryId = document.metadata().get(ENTRY_ID);
            if (entryId != null && !entryId.isBlank()) {
                // An entry ID claimed by two different documents is rejected.
                String previousId = hierarchyIdsByEntryId.putIfAbsent(entryId, id);
                if (previousId != null && !previousId.equals(id)) {
                    throw new HierarchyException("Duplicate hierarchy entry ID '" + entryId + "'");
                }
            }
            // A missing key makes the document a root, but a present key with a null or blank
            // value is an error.
            if (document.metadata().containsKey(HierarchyMetadata.PARENT_ID)) {
                String parentId = document.metadata().get(HierarchyMetadata.PARENT_ID);
                if (parentId == null || parentId.isBlank()) {
                    throw new HierarchyException("Hierarchy parent ID for '" + id + "' must not be blank");
                }
                parentIds.put(id, parentId);
            }
        }
        // Example: X has hierarchyId "a" and entryId "b", while Y has hierarchyId "b", so "b"
        // would resolve two ways and is rejected. A document whose only identifier is entryId "b"
        // maps "b" to itself and passes.
        hierarchyIdsByEntryId.forEach((entryId, hierarchyId) -> {
            if (documentsById.containsKey(entryId) && !entryId.equals(hierarchyId)) {
                throw new HierarchyException(
                        "Hierarchy entry ID '" + entryId + "' conflicts with a hierarchy document ID");
            }
        });
        // The copies are unmodifiable, and Map.copyOf does not keep the insertion order of the
        // linked maps.
        return new Snapshot(Map.copyOf(documentsById), Map.copyOf(parentIds), Map.copyOf(hierarchyIdsByEntryId));
    }

    /**
     * Prefers hierarchyId and falls back to entryId when the former is null or blank.
     */
    private static String requireIdentifier(RetrievedDocument document) {
        String id = document.metadata().get(HierarchyMetadata.ID);
        if (id == null || id.isBlank()) {
            id = document.metadata().get(ENTRY_ID);
        }
        if (id == null || id.isBlank()) {
            throw new HierarchyException("Hierarchy document from source '" + document.source()
                    + "' requires non-blank 'hierarchyId' or 'entryId' metadata");
        }
        return id;
    }

    private record Snapshot(
            Map<String, RetrievedDocument> documentsById, Map<String, String> parentIds, Map<String, String> hierarchyIdsByEntryId) {}
}
