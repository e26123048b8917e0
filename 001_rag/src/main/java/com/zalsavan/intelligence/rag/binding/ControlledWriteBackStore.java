/*
 * Keeps admitted working facts in per-scope keyword indexes and returns them as retrieval
 * documents until they expire. Callers build a Candidate, whose constructor strips and bounds each
 * text field, and then admit it. The store checks that it is enabled, that the writer is
 * authorized, that the gate allows admission and that the expiry is still ahead. A ScopeIndex then
 * derives a content-hash id, applies supersession and the per-scope cap, and records the metadata.
 * Expired entries are dropped lazily on admit, retrieve and purge, and admit and purge drop any
 * scope whose index has emptied.
 */
package com.zalsavan.intelligence.rag.binding;

import com.zalsavan.intelligence.rag.RetrievedDocument;
import com.zalsavan.memory.advanced.BM25Index;
import com.zalsavan.memory.advanced.ScoredEntry;
import com.zalsavan.memory.strategy.MemoryEntry;
import com.zalsavan.memory.strategy.MemoryTier;
import com.zalsavan.rag.RetrievalScope;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Advisory, expiring retrieval-visible working facts written only through typed
 * validation.
 */
final class ControlledWriteBackStore {

    /**
     * Value stored under RoleRagBinding.SOURCE_METADATA_KEY on every admitted entry, so a
     * retrieval metadata filter can select write-back documents.
     */
    static final String SOURCE_NAME = "controlled-writeback";
    /**
     * Metadata keys written on each stored entry; retrieval filters compare against these exact
     * strings.
     */
    static final String METADATA_GATE = "writeback.gate";
    static final String METADATA_SOURCE_TURN = "writeback.sourceTurnId";
    static final String METADATA_AGENT = "writeback.agentId";
    static final String METADATA_CONFIDENCE = "writeback.confidence";
    static final String METADATA_EXPIRY = "writeback.expiresAt";
    static final String METADATA_SUPERSEDES = "writeback.supersedes";

    /**
     * Caps checked while admitting: content and identity lengths after stripping, entries per
     * scope, and live scopes.
     */
    private static final int MAX_CONTENT_CHARS = 16_384;
    private static final int MAX_IDENTITY_CHARS = 256;
    private static final int MAX_ENTRIES_PER_SCOPE = 1_024;
    private static final int MAX_SCOPES = 256;
    /**
     * Written as the supersedes metadata value when a candidate replaces nothing, so that key is
     * present on every entry.
     */
    private static final String NO_SUPERSEDED_ENTRY = "none";

    private final boolean enabled;
    private final Clock clock;
    private final Set<String> authorizedAgentIds;
    /**
     * Admit and purge remove indexes that have emptied, so scopes whose facts all expired stop
     * counting toward MAX_SCOPES.
     */
    private final Map<RetrievalScope, ScopeIndex> indexes = new ConcurrentHashMap<>();

    private ControlledWriteBackStore(boolean enabled, Clock clock, Set<String> authorizedAgentIds) {
        this.enabled = enabled;
        this.clock = Objects.requireNonNull(clock, "clock");
        // Set.copyOf gives an unmodifiable set; enabled() has already stripped and length-checked
        // each id.
        this.authorizedAgentIds = Set.copyOf(Objects.requireNonNull(authorizedAgentIds, "authorizedAgentIds"));
    }

    /**
     * Produces a store that rejects every admission, returns nothing from retrieve and false from
     * purgeExpired; none of those paths reads the clock.
     */
    static ControlledWriteBackStore disabled() {
        return new ControlledWriteBackStore(false, Clock.systemUTC(), Set.of());
    }

    /**
     * Strips each authorized id so it compares equal to a Candidate's stripped agentId; for
     * example ' planner ' authorizes agentId 'planner'. An empty set, or a blank or overlong id,
     * throws IllegalArgumentException.
     */
    static ControlledWriteBackStore enabled(Clock clock, Set<String> authorizedAgentIds) {
        Set<String> normalized = Objects.requireNonNull(authorizedAgentIds, "authorizedAgentIds").stream()
                .map(agentId -> requireIdentity(agentId, "authorizedAgentId"))
                .collect(Collectors.toUnmodifiableSet());
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("authorizedAgentIds must not be empty");
        }
        return new ControlledWriteBackStore(true, clock, normalized);
    }

    boolean enabled() {
        return enabled;
    }

    /**
     * Synchronized so the scope-count check, index creation and map update act as one step. Every
     * scope is purged of expired entries before the checks, so even a candidate rejected for
     * authorization triggers cleanup and can free room under the scope limit.
     */
    synchronized Admission admit(Candidate candidate) {
        Objects.requireNonNull(candidate, "candidate");
        if (!enabled) {
            return Admission.rejected("write-back is disabled");
        }
        Instant now = clock.instant();
        purgeExpiredScopes(now);
        if (!authorizedAgentIds.contains(candidate.agentId())) {
            return Admission.rejected("writer is not authorized");
        }
        if (!candidate.gate().admitted()) {
            return Admission.rejected("raw model output is not admissible");
        }
        // Expiry is exclusive: a candidate whose expiresAt equals the current instant counts as
        // expired, the same rule removeExpired applies.
        if (!now.isBefore(candidate.expiresAt())) {
            return Admission.rejected("candidate is already expired");
        }
        // A scope with no index has nothing to supersede, so a supersession request fails here
        // before any index is allocated.
        ScopeIndex index = indexes.get(candidate.scope());
        if (index == null) {
            if (candidate.supersedes().isPresent()) {
                return Admission.rejected("superseded entry does not exist in this scope");
            }
            if (indexes.size() >= MAX_SCOPES) {
                return Admission.rejected("scope limit reached");
            }
            // The new index is not yet in the map; it is published below only if admission leaves
            // it non-empty, so a rejected candidate never creates a scope.
            index = new ScopeIndex();
        }
        Admission admission = index.admit(candidate, now);
        // Also drops an existing index that its own expiry sweep emptied; the two-argument remove
        // only removes this exact instance.
        if (index.isEmpty()) {
            indexes.remove(candidate.scope(), index);
        } else {
            indexes.putIfAbsent(candidate.scope(), index);
        }
        return admission;
    }

    /**
     * ConcurrentHashMap iteration tolerates removal during the loop, and the two-argument remove
     * leaves alone any index that replaced the one seen.
     */
    private void purgeExpiredScopes(Instant now) {
        Iterator<Map.Entry<RetrievalScope, ScopeIndex>> iterator = indexes.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<RetrievalScope, ScopeIndex> entry = iterator.next();
            entry.getValue().purgeExpired(now);
            if (entry.getValue().isEmpty()) {
                indexes.remove(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Not synchronized on the store; it relies on the concurrent map and the ScopeIndex lock. A
     * non-positive maximum or an unknown scope yields an empty list. Expired entries are swept
     * inside the index before searching, and an index emptied by that sweep stays in the map until
     * the next admit or purge.
     */
    List<RetrievedDocument> retrieve(RetrievalScope scope,
                                     String query,
                                     int maximum,
                                     double minimumScore,
                                     Map<String, String> metadataFilters) {
        Objects.requireNonNull(scope, "scope");
        Objects.requireNonNull(query, "query");
        Objects.requireNonNull(metadataFilters, "metadataFilters");
        if (!enabled || maximum <= 0) {
            return List.of();
        }
        ScopeIndex index = indexes.get(scope);
        if (index == null) {
            return List.of();
        }
        return index.retrieve(query, maximum, minimumScore, metadataFilters, clock.instant());
    }

    /** Removes expired entries from the specified scope, independent of later reads. */
    synchronized boolean purgeExpired(RetrievalScope scope) {
        Objects.requireNonNull(scope, "scope");
        if (!enabled) {
            return false;
        }
        ScopeIndex index = indexes.get(scope);
        if (index == null) {
            return false;
        }
        // True only when at least one entry was removed; an index left empty is then dropped from
        // the map.
        boolean removed = index.purgeExpired(clock.instant());
        if (index.isEmpty()) {
            indexes.remove(scope, index);
        }
        return removed;
    }

    /**
     * Clears each index's entries and keyword postings before dropping the scope map.
     */
    synchronized void clear() {
        indexes.values().forEach(ScopeIndex::clear);
        indexes.clear();
    }

    /**
     * Hashes the tenant, session, source turn, agent and content, so re-admitting the same fact
     * from the same turn and agent yields the same id and replaces the stored entry instead of
     * adding one. Confidence, expiry, gate and supersedes are not hashed. Only the first 16 of the
     * 32 digest bytes are kept, giving 32 hex characters after the prefix.
     */
    private static String entryId(Candidate candidate) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
        // An absent tenant or session is hashed as a zero-length field; requireBoundedScope
        // rejects a present one that is blank.
        update(digest, candidate.scope().tenantId().orElse(""));
        update(digest, candidate.scope().sessionId().orElse(""));
        update(digest, candidate.sourceTurnId());
        update(digest, candidate.agentId());
        update(digest, candidate.content());
        return "writeback:" + HexFormat.of().formatHex(digest.digest(), 0, 16);
    }

    /**
     * Writes a 4-byte big-endian length before the bytes so field boundaries cannot shift:
     * ('ab','c') hashes as 00 00 00 02 'ab' 00 00 00 01 'c', which differs from ('a','bc').
     */
    private static void update(MessageDigest digest, String value) {
        byte[] encoded = value.getBytes(StandardCharsets.UTF_8);
        digest.update((byte) (encoded.length >>> 24));
        digest.update((byte) (encoded.length >>> 16));
        digest.update((byte) (encoded.length >>> 8));
        digest.update((byte) encoded.length);
        digest.update(encoded);
    }

    /**
     * Strips before checking, so the limit applies to the stripped length in UTF-16 chars and the
     * stored text is the stripped form.
     */
    private static String requireContent(String value) {
        String normalized = Objects.requireNonNull(value, "content").strip();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("content must not be blank");
        }
        if (normalized.length() > MAX_CONTENT_CHARS) {
            throw new IllegalArgumentException("content exceeds the write-back character limit");
        }
        return normalized;
    }

    private static String requireIdentity(String value, String field) {
        String normalized = Objects.requireNonNull(value, field).strip();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        if (normalized.length() > MAX_IDENTITY_CHARS) {
            throw new IllegalArgumentException(field + " exceeds the identity character limit");
        }
        return normalized;
    }

    /**
     * Checks only the tenant and session ids that are present. The scope is returned as given, so
     * unlike the other fields its ids are not replaced by stripped values.
     */
    private static RetrievalScope requireBoundedScope(RetrievalScope scope) {
        Objects.requireNonNull(scope, "scope");
        scope.tenantId().ifPresent(value -> requireIdentity(value, "scope.tenantId"));
        scope.sessionId().ifPresent(value -> requireIdentity(value, "scope.sessionId"));
        return scope;
    }

    /**
     * Admit refuses only RAW_MODEL_OUTPUT; every other gate passes, and its name is recorded in
     * the entry metadata.
     */
    enum Gate {
        RAW_MODEL_OUTPUT(false),
        USER_CONFIRMED(true),
        TOOL_VERIFIED(true),
        EVAL_GATED(true);

        private final boolean admitted;

        Gate(boolean admitted) {
            this.admitted = admitted;
        }

        boolean admitted() {
            return admitted;
        }
    }

    record Candidate(RetrievalScope scope,
                     String content,
                     String sourceTurnId,
                     String agentId,
                     double confidence,
                     Instant expiresAt,
                     Optional<String> supersedes,
                     Gate gate) {

        /**
         * Normalizes fields before the record stores them: content and ids are stripped, and a
         * null or invalid field throws, so no Candidate holds a bad value. Confidence must be
         * finite and within 0.0 to 1.0 inclusive, so NaN fails. The expiry is checked against the
         * clock only in admit.
         */
        Candidate {
            scope = requireBoundedScope(scope);
            content = requireContent(content);
            sourceTurnId = requireIdentity(sourceTurnId, "sourceTurnId");
            agentId = requireIdentity(agentId, "agentId");
            if (!Double.isFinite(confidence) || confidence < 0.0 || confidence > 1.0) {
                throw new IllegalArgumentException("confidence must be between 0.0 and 1.0");
            }
            Objects.requireNonNull(expiresAt, "expiresAt");
            Objects.requireNonNull(supersedes, "supersedes");
            supersedes = supersedes
                    .map(value -> requireIdentity(value, "supersedes"));
            Objects.requireNonNull(gate, "gate");
        }
    }

    /**
     * Built through the two factories, entryId is present exactly when accepted, and reason is
     * either 'accepted' or the rejection text.
     */
    record Admission(boolean accepted, Optional<String> entryId, String reason) {

        Admission {
            Objects.requireNonNull(entryId, "entryId");
            Objects.requireNonNull(reason, "reason");
        }

        static Admission accepted(String entryId) {
            return new Admission(true, Optional.of(entryId), "accepted");
        }

        static Admission rejected(String reason) {
            return new Admission(false, Optional.empty(), reason);
        }
    }

    /**
     * Pairs a BM25 keyword index with an insertion-ordered map of expiry and metadata by id. The
     * two must change together, because retrieval looks up each keyword hit in the map and skips
     * ids it lacks. Its own lock guards both, since the store's retrieve does not hold the store
     * lock.
     */
    private static final class ScopeIndex {

        private final BM25Index keywordIndex = new BM25Index();
        private final Map<String, StoredEntry> entries = new LinkedHashMap<>();

        synchronized Admission admit(Candidate candidate, Instant now) {
            removeExpired(now);
            String id = entryId(candidate);
            // A candidate with the same scope, turn, agent and content as the entry it supersedes
            // hashes to that entry's id, and is refused here.
            if (candidate.supersedes().filter(id::equals).isPresent()) {
                return Admission.rejected("entry cannot supersede itself");
            }
            if (candidate.supersedes().isPresent() && !entries.containsKey(candidate.supersedes().orElseThrow())) {
                return Admission.rejected("superseded entry does not exist in this scope");
            }
            // The cap is skipped when the id is already stored, because put replaces it, and when
            // superseding, because the old entry is removed after insertion. At 1,024 entries a
            // new fact is rejected, while a supersession briefly holds 1,025 and ends at 1,024.
            if (!entries.containsKey(id)
                    && candidate.supersedes().isEmpty()
                    && entries.size() >= MAX_ENTRIES_PER_SCOPE) {
                return Admission.rejected("scope entry limit reached");
            }
            // Provenance gets a null session when the scope has none.
            MemoryEntry memory = new MemoryEntry(id, candidate.content(), MemoryTier.SEMANTIC)
                    .withProvenance(candidate.scope().sessionId().orElse(null), candidate.agentId())
                    .withConfidence(candidate.confidence());
            candidate.supersedes().ifPresent(memory::setSupersedes);
            // Confidence and expiry are stored as strings, e.g. 0.75 becomes '0.75'; the map is
            // copied into an immutable one for the StoredEntry.
            Map<String, String> metadata = new LinkedHashMap<>();
            metadata.put("entryId", id);
            metadata.put(RoleRagBinding.SOURCE_METADATA_KEY, SOURCE_NAME);
            metadata.put(METADATA_GATE, candidate.gate().name());
            metadata.put(METADATA_SOURCE_TURN, candidate.sourceTurnId());
            metadata.put(METADATA_AGENT, candidate.agentId());
            metadata.put(METADATA_CONFIDENCE, Double.toString(candidate.confidence()));
            metadata.put(METADATA_EXPIRY, candidate.expiresAt().toString());
            metadata.put(METADATA_SUPERSEDES, candidate.supersedes().orElse(NO_SUPERSEDED_ENTRY));
            StoredEntry stored = new StoredEntry(
                    candidate.expiresAt(),
                    Map.copyOf(metadata));
            entries.put(id, stored);
            keywordIndex.add(memory);
            // Removal runs only after the new entry is in both structures, and it takes the
            // superseded id out of the map and the keyword index alike.
            candidate.supersedes().ifPresent(this::remove);
            return Admission.accepted(id);
        }

        /**
         * Asks the keyword index for as many hits as there are stored entries, so later score and
         * metadata filtering cannot starve the result. With maximum 2, minimumScore 0.5 and hits
         * scored 0.9 (filter mismatch), 0.7 and 0.4, only the 0.7 hit is returned.
         */
        synchronized List<RetrievedDocument> retrieve(String query,
                                                      int maximum,
                                                      double minimumScore,
                                                      Map<String, String> metadataFilters,
                                                      Instant now) {
            removeExpired(now);
            List<ScoredEntry> hits = keywordIndex.search(query, entries.size());
            List<RetrievedDocument> documents = new ArrayList<>(Math.min(hits.size(), maximum));
            for (ScoredEntry hit : hits) {
                StoredEntry stored = entries.get(hit.entry().id());
                if (stored == null || hit.score() < minimumScore || !matches(stored.metadata(), metadataFilters)) {
                    continue;
                }
                documents.add(new RetrievedDocument(
                        hit.entry().content(),
                        "writeback://" + hit.entry().id(),
                        hit.score(),
                        stored.metadata()));
                if (documents.size() == maximum) {
                    break;
                }
            }
            return List.copyOf(documents);
        }

        /**
         * Each filter must equal the stored value: a key absent from the metadata reads as null
         * and fails any non-null filter value, and an empty filter map matches every entry.
         */
        private static boolean matches(Map<String, String> metadata, Map<String, String> filters) {
            return filters.entrySet().stream()
                    .allMatch(filter -> Objects.equals(metadata.get(filter.getKey()), filter.getValue()));
        }

        synchronized void clear() {
            entries.clear();
            keywordIndex.clear();
        }

        synchronized boolean purgeExpired(Instant now) {
            return removeExpired(now);
        }

        synchronized boolean isEmpty() {
            return entries.isEmpty();
        }

        /**
         * Removes each entry whose expiresAt is at or before now from both the map and the keyword
         * index, returning true if any went; callers hold the index lock.
         */
        private boolean removeExpired(Instant now) {
            boolean removed = false;
            Iterator<Map.Entry<String, StoredEntry>> iterator = entries.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, StoredEntry> entry = iterator.next();
                if (!now.isBefore(entry.getValue().expiresAt())) {
                    keywordIndex.remove(entry.getKey());
                    iterator.remove();
                    removed = true;
                }
            }
            return removed;
        }

        private void remove(String id) {
            entries.remove(id);
            keywordIndex.remove(id);
        }
    }

    /**
     * Holds only expiry and metadata; the content lives in the keyword index and comes back
     * through search hits.
     */
    private record StoredEntry(Instant expiresAt, Map<String, String> metadata) {
        private StoredEntry {
            Objects.requireNonNull(expiresAt, "expiresAt");
            metadata = Map.copyOf(metadata);
        }
    }
}
