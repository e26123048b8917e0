package com.zalsavan.intelligence.rag.vector;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalsavan.memory.advanced.ScoredEntry;
import com.zalsavan.memory.advanced.VectorIndex;
import com.zalsavan.memory.strategy.MemoryEntry;
import com.zalsavan.memory.strategy.MemoryTier;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lazy Qdrant-backed {@link VectorIndex}, activated when
 * {@code zalsavan.vector.qdrant.url} or {@code ZALSAVAN_VECTOR_QDRANT_URL}
 * is configured.
 *
 * <p>Every point is branded with its owner identifier. Distinct indices backed by the same
 * Qdrant collection therefore share storage without sharing visibility.
 */
public final class QdrantVectorIndex implements VectorIndex {

    public static final String URL_PROPERTY = "zalsavan.vector.qdrant.url";
    public static final String URL_ENV = "ZALSAVAN_VECTOR_QDRANT_URL";
    public static final String COLLECTION_PROPERTY = "zalsavan.vector.qdrant.collection";
    public static final String DEFAULT_COLLECTION = "zalsavan";
    static final String SHARED_OWNER = "default";
    static final String OWNER_PAYLOAD = "instanceId";
    static final String OWNER_EXPIRES_AT_PAYLOAD = "ownerExpiresAt";
    static final String OWNER_MUTATION_FENCE_PAYLOAD = "ownerMutationFence";
    static final String OWNER_OPERATION_TOKEN_PAYLOAD = "ownerOperationToken";
    static final String ACTIVE_PAYLOAD = "active";
    static final String TOMBSTONE_DELETE_AT_PAYLOAD = "tombstoneDeleteAt";
    private static final String STRONG_WRITE_QUERY = "?wait=true&ordering=strong";
    private static final String CONSISTENT_READ_QUERY = "?consistency=all";
    private static final int PUBLICATION_ATTEMPTS = 3;

    private static final Logger logger = LoggerFactory.getLogger(QdrantVectorIndex.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final QdrantTransport transport;
    private final QdrantTransport.Config config;
    private final String owner;
    private final RemoteOwnerLease lease;
    private final RemoteOwnerHeartbeat heartbeat;
    private final Object ownerLeaseMonitor = new Object();
    private final AtomicLong nextScavengeAt = new AtomicLong(Long.MIN_VALUE);
    private long nextRenewalAt;
    private long lastPublishedExpiry = Long.MIN_VALUE;
    private long lastPublishedMutationFence = Long.MIN_VALUE;
    private volatile boolean collectionReady;
    private volatile boolean abandoned;

    public QdrantVectorIndex(QdrantTransport transport, QdrantTransport.Config config) {
        this(transport, config, SHARED_OWNER, RemoteOwnerLease.disabled());
    }

    QdrantVectorIndex(QdrantTransport transport, QdrantTransport.Config config, String owner) {
        this(transport, config, owner, RemoteOwnerLease.disabled());
    }

    QdrantVectorIndex(
            QdrantTransport transport,
            QdrantTransport.Config config,
            String owner,
            RemoteOwnerLease lease) {
        this.transport = Objects.requireNonNull(transport, "transport");
        this.config = Objects.requireNonNull(config, "config");
        this.owner = requireOwner(owner);
        this.lease = Objects.requireNonNull(lease, "lease");
        this.nextRenewalAt = initialRenewalAt(lease);
        heartbeat = RemoteOwnerHeartbeat.start(this, QdrantVectorIndex::maintainOwnerLease, lease);
    }

    public static boolean isConfigured() {
        return configuredUrl() != null;
    }

    public static Optional<QdrantVectorIndex> configured() {
        return configured(null);
    }

    public static Optional<QdrantVectorIndex> configured(String scope) {
        return configured(scope, scope, false);
    }

    static Optional<QdrantVectorIndex> configured(
            String namespaceScope,
            String ownerScope,
            boolean lifecycleManaged) {
        var url = configuredUrl();
        if (url == null) {
            return Optional.empty();
        }
        var base = System.getProperty(COLLECTION_PROPERTY, DEFAULT_COLLECTION);
        var collection = scopedCollection(base, namespaceScope);
        var apiKey = System.getProperty("zalsavan.vector.qdrant.apiKey", "");
        var config = new QdrantTransport.Config(url, apiKey, collection);
        return Optional.of(open(
                new HttpQdrantTransport(config),
                config,
                ownerScope,
                RemoteOwnerLease.configured(lifecycleManaged)));
    }

    static QdrantVectorIndex configured(String scope, QdrantTransport transport, QdrantTransport.Config config) {
        return open(transport, config, scope);
    }

    static QdrantVectorIndex open(QdrantTransport transport, QdrantTransport.Config config, String scope) {
        return open(transport, config, scope, RemoteOwnerLease.disabled());
    }

    static QdrantVectorIndex open(
            QdrantTransport transport,
            QdrantTransport.Config config,
            String scope,
            RemoteOwnerLease lease) {
        return new QdrantVectorIndex(transport, config, ownerFor(scope), lease);
    }

    static String ownerFor(String scope) {
        if (scope == null || scope.isBlank()) {
            return SHARED_OWNER;
        }
        return VectorScopeFingerprint.owner(scope);
    }

    public static String scopedCollection(String base, String scope) {
        var prefix = Objects.requireNonNull(base, "base").strip();
        if (prefix.isEmpty()) {
            throw new IllegalArgumentException("base must not be blank");
        }
        if (scope == null || scope.isBlank()) {
            return prefix;
        }
        return prefix + "_" + VectorScopeFingerprint.namespace(scope);
    }

    static String configuredUrl() {
        var property = System.getProperty(URL_PROPERTY);
        if (property != null && !property.isBlank()) {
            return property.strip();
        }
        var env = System.getenv(URL_ENV);
        if (env != null && !env.isBlank()) {
            return env.strip();
        }
        return null;
    }

    String collection() {
        return config.collection();
    }

    String owner() {
        return owner;
    }

    void heartbeatNow() {
        maintainOwnerLease();
    }

    void stopHeartbeat() {
        heartbeat.close();
    }

    boolean heartbeatStopped() {
        return heartbeat.isClosed();
    }

    @Override
    public void upsert(String id, MemoryEntry entry, float[] vector) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(entry, "entry");
        Objects.requireNonNull(vector, "vector");
        if (lease.enabled()) {
            synchronized (ownerLeaseMonitor) {
                requireLiveOwner();
                ensureCollection(vector.length);
                renewOwnerLeaseIfDueLocked();
                maybeScavengeOwners();
                writeLeasedPoint(id, entry, vector);
            }
            return;
        }
        ensureCollection(vector.length);
        writePoint(id, entry, vector, Long.MAX_VALUE, Long.MAX_VALUE);
    }

    private void writeLeasedPoint(String id, MemoryEntry entry, float[] vector) {
        for (var attempt = 0; attempt < PUBLICATION_ATTEMPTS; attempt++) {
            var publication = publishLeasedPoint(id, entry, vector);
            if (publicationSettled(id)) {
                requirePublicationOwnership(id, publication);
                return;
            }
        }
        throw new IllegalStateException(
                "Qdrant point publication did not become visible after " + PUBLICATION_ATTEMPTS
                        + " attempts");
    }

    private PublicationAttempt publishLeasedPoint(String id, MemoryEntry entry, float[] vector) {
        var expiresAt = nextLeaseExpiryLocked();
        var operationToken = UUID.randomUUID().toString();
        var reservationFence = nextMutationFenceLocked();
        reserveInactivePoint(id, vector.length, expiresAt, reservationFence);
        requirePublicationLease(expiresAt);
        var transitionFence = nextMutationFenceLocked();
        overwritePointPayload(
                inactivePayload(expiresAt, transitionFence, operationToken),
                pointMutationFenceBefore(id, transitionFence));
        requirePublicationLease(expiresAt);
        updateExistingVector(id, vector, transitionFence, operationToken);
        requirePublicationLease(expiresAt);
        var activeFence = nextMutationFenceLocked();
        overwritePointPayload(
                activePayload(entry, expiresAt, activeFence, operationToken),
                pointOperationFilter(id, transitionFence, operationToken));
        var publication = new PublicationAttempt(expiresAt, activeFence, operationToken);
        requirePublicationOwnership(id, publication);
        return publication;
    }

    private void requirePublicationOwnership(String id, PublicationAttempt publication) {
        try {
            requirePublicationLease(publication.expiresAt());
        } catch (IllegalStateException expired) {
            abandoned = true;
            heartbeat.close();
            var active = MAPPER.createObjectNode();
            active.set("filter", pointOperationFilter(
                    id, publication.activeFence(), publication.operationToken()));
            var terminal = MAPPER.createObjectNode();
            terminal.set("filter", pointMutationFenceEqual(id, Long.MAX_VALUE));
            try {
                tombstone(active, terminal, Long.MAX_VALUE);
            } catch (RuntimeException cleanupFailure) {
                expired.addSuppressed(cleanupFailure);
            }
            throw expired;
        }
    }

    private boolean publicationSettled(String id) {
        var body = MAPPER.createObjectNode();
        body.putArray("ids").add(pointId(owner, id));
        body.put("with_payload", true);
        body.put("with_vector", false);
        try {
            var result = MAPPER.readTree(transport.exchange(
                            "POST",
                            collectionPath("/points" + CONSISTENT_READ_QUERY),
                            write(body)))
                    .path("result");
            if (!result.isArray() || result.isEmpty()) {
                return false;
            }
            var payload = result.get(0).path("payload");
            return payload.path(ACTIVE_PAYLOAD).asBoolean(false);
        } catch (QdrantRequestException error) {
            if (error.notFound()) {
                return false;
            }
            throw error;
        } catch (IOException error) {
            throw new IllegalStateException("Qdrant publication response is not JSON", error);
        }
    }

    private void reserveInactivePoint(
            String id, int dimensions, long expiresAt, long mutationFence) {
        var point = MAPPER.createObjectNode();
        point.put("id", pointId(owner, id));
        var values = point.putArray("vector");
        for (var index = 0; index < dimensions; index++) {
            values.add(0.0f);
        }
        point.set("payload", inactivePayload(expiresAt, mutationFence, null));
        var body = MAPPER.createObjectNode();
        body.putArray("points").add(point);
        body.set("update_filter", noExistingPointMatches());
        transport.exchange(
                "PUT", collectionPath("/points" + STRONG_WRITE_QUERY), write(body));
    }

    private void updateExistingVector(
            String id, float[] vector, long transitionFence, String operationToken) {
        var point = MAPPER.createObjectNode();
        point.put("id", pointId(owner, id));
        var values = point.putArray("vector");
        for (float value : vector) {
            values.add(value);
        }
        var body = MAPPER.createObjectNode();
        body.putArray("points").add(point);
        body.set("update_filter", pointOperationFilter(id, transitionFence, operationToken));
        transport.exchange(
                "PUT",
                collectionPath("/points/vectors" + STRONG_WRITE_QUERY),
                write(body));
    }

    private void overwritePointPayload(ObjectNode payload, ObjectNode filter) {
        var body = MAPPER.createObjectNode();
        body.set("payload", payload);
        body.set("filter", filter);
        transport.exchange(
                "PUT", collectionPath("/points/payload" + STRONG_WRITE_QUERY), write(body));
    }

    private ObjectNode inactivePayload(long expiresAt, long mutationFence, String operationToken) {
        var payload = MAPPER.createObjectNode();
        payload.put(OWNER_PAYLOAD, owner);
        payload.put(OWNER_EXPIRES_AT_PAYLOAD, expiresAt);
        payload.put(OWNER_MUTATION_FENCE_PAYLOAD, mutationFence);
        if (operationToken != null) {
            payload.put(OWNER_OPERATION_TOKEN_PAYLOAD, operationToken);
        }
        payload.put(ACTIVE_PAYLOAD, false);
        return payload;
    }

    private ObjectNode activePayload(
            MemoryEntry entry, long expiresAt, long mutationFence, String operationToken) {
        var payload = inactivePayload(expiresAt, mutationFence, operationToken);
        payload.put("entryId", entry.id());
        payload.put("content", entry.content());
        payload.put("tier", entry.tier().name());
        payload.put(ACTIVE_PAYLOAD, true);
        return payload;
    }

    private void writePoint(
            String id,
            MemoryEntry entry,
            float[] vector,
            long ownerExpiresAt,
            long mutationFence) {
        var point = MAPPER.createObjectNode();
        point.put("id", pointId(owner, id));
        var values = point.putArray("vector");
        for (float value : vector) {
            values.add(value);
        }
        var payload = point.putObject("payload");
        payload.put("entryId", entry.id());
        payload.put("content", entry.content());
        payload.put("tier", entry.tier().name());
        payload.put(OWNER_PAYLOAD, owner);
        payload.put(OWNER_EXPIRES_AT_PAYLOAD, ownerExpiresAt);
        payload.put(OWNER_MUTATION_FENCE_PAYLOAD, mutationFence);
        payload.put(ACTIVE_PAYLOAD, true);
        var body = MAPPER.createObjectNode();
        body.putArray("points").add(point);
        transport.exchange(
                "PUT",
                collectionPath("/points" + STRONG_WRITE_QUERY),
                write(body));
    }

    @Override
    public boolean remove(String id) {
        Objects.requireNonNull(id, "id");
        if (lease.enabled()) {
            synchronized (ownerLeaseMonitor) {
                requireLiveOwner();
                var state = pointState(id);
                var selector = MAPPER.createObjectNode();
                selector.putArray("points").add(pointId(owner, id));
                try {
                    tombstone(selector, nextMutationFenceLocked());
                } catch (QdrantRequestException error) {
                    if (state == PointState.ABSENT && error.notFound()) {
                        return false;
                    }
                    throw error;
                }
                return state == PointState.ACTIVE;
            }
        }
        if (pointState(id) == PointState.ABSENT) {
            return false;
        }
        var selector = MAPPER.createObjectNode();
        selector.putArray("points").add(pointId(owner, id));
        deletePoints(selector);
        return true;
    }

    @Override
    public void clear() {
        abandoned = true;
        heartbeat.close();
        synchronized (ownerLeaseMonitor) {
            try {
                if (lease.enabled()) {
                    tombstone(ownerFilterBody(), Long.MAX_VALUE);
                } else {
                    deletePoints(ownerFilterBody());
                }
            } catch (QdrantRequestException error) {
                if (!error.notFound()) {
                    throw error;
                }
            }
        }
    }

    public int size() {
        renewOwnerLeaseIfDue();
        try {
            var body = filterBody();
            body.put("exact", true);
            var response = transport.exchange(
                    "POST", collectionPath("/points/count"), write(body));
            var count = MAPPER.readTree(response).path("result").path("count");
            if (!count.isNumber()) {
                throw new IllegalStateException("Qdrant count response has no result.count");
            }
            return count.intValue();
        } catch (QdrantRequestException error) {
            if (error.notFound()) {
                return 0;
            }
            throw error;
        } catch (IOException error) {
            throw new IllegalStateException("Qdrant count response is not JSON", error);
        }
    }

    @Override
    public List<ScoredEntry> searchByVector(float[] queryVector, int topK) {
        Objects.requireNonNull(queryVector, "queryVector");
        if (topK <= 0) {
            return List.of();
        }
        renewOwnerLeaseIfDue();
        var body = MAPPER.createObjectNode();
        var vector = body.putArray("vector");
        for (float value : queryVector) {
            vector.add(value);
        }
        body.put("limit", topK);
        body.put("with_payload", true);
        body.set("filter", activeOwnerFilter());
        try {
            var response = transport.exchange(
                    "POST", collectionPath("/points/search"), write(body));
            return readHits(response);
        } catch (QdrantRequestException error) {
            if (error.notFound()) {
                return List.of();
            }
            throw error;
        }
    }

    private PointState pointState(String id) {
        var body = MAPPER.createObjectNode();
        body.putArray("ids").add(pointId(owner, id));
        body.put("with_payload", true);
        body.put("with_vector", false);
        try {
            var response = transport.exchange(
                    "POST", collectionPath("/points"), write(body));
            var result = MAPPER.readTree(response).path("result");
            if (!result.isArray() || result.isEmpty()) {
                return PointState.ABSENT;
            }
            var active = result.get(0).path("payload").path(ACTIVE_PAYLOAD);
            return active.isMissingNode() || active.asBoolean(false)
                    ? PointState.ACTIVE
                    : PointState.INACTIVE;
        } catch (QdrantRequestException error) {
            if (error.notFound()) {
                return PointState.ABSENT;
            }
            throw error;
        } catch (IOException error) {
            throw new IllegalStateException("Qdrant retrieve response is not JSON", error);
        }
    }

    private enum PointState {ABSENT, ACTIVE, INACTIVE}

    private List<ScoredEntry> readHits(String response) {
        try {
            var result = MAPPER.readTree(response).path("result");
            if (!result.isArray()) {
                return List.of();
            }
            List<ScoredEntry> scored = new ArrayList<>();
            for (JsonNode hit : result) {
                var payload = hit.path("payload");
                var entryId = text(payload, "entryId");
                var content = text(payload, "content");
                if (entryId == null || content == null) {
                    continue;
                }
                var tier = MemoryTier.SEMANTIC;
                var rawTier = text(payload, "tier");
                if (rawTier != null) {
                    try {
                        tier = MemoryTier.valueOf(rawTier);
                    } catch (IllegalArgumentException error) {
                        logger.debug("Qdrant payload has unknown memory tier {}", rawTier, error);
                    }
                }
                scored.add(new ScoredEntry(
                        new MemoryEntry(entryId, content, tier),
                        hit.path("score").asDouble()));
            }
            return List.copyOf(scored);
        } catch (IOException error) {
            throw new IllegalStateException("Qdrant search response is not JSON", error);
        }
    }

    private void ensureCollection(int dimension) {
        if (collectionReady) {
            return;
        }
        try {
            var existing = transport.exchange("GET", collectionPath(""), null);
            validateCollectionDimension(existing, dimension);
            ensurePayloadIndexes();
            collectionReady = true;
            return;
        } catch (QdrantRequestException error) {
            if (!error.notFound()) {
                throw error;
            }
        }
        var vectors = MAPPER.createObjectNode();
        vectors.put("size", dimension);
        vectors.put("distance", "Cosine");
        var body = MAPPER.createObjectNode();
        body.set("vectors", vectors);
        try {
            transport.exchange("PUT", collectionPath(""), write(body));
        } catch (QdrantRequestException conflictError) {
            if (conflictError.statusCode() != 409) {
                throw conflictError;
            }
            var existing = transport.exchange("GET", collectionPath(""), null);
            validateCollectionDimension(existing, dimension);
        }
        ensurePayloadIndexes();
        collectionReady = true;
    }

    private void ensurePayloadIndexes() {
        ensurePayloadIndex(OWNER_PAYLOAD, "keyword");
        ensurePayloadIndex(OWNER_EXPIRES_AT_PAYLOAD, "integer");
        ensurePayloadIndex(OWNER_MUTATION_FENCE_PAYLOAD, "integer");
        ensurePayloadIndex(OWNER_OPERATION_TOKEN_PAYLOAD, "keyword");
        ensurePayloadIndex(ACTIVE_PAYLOAD, "bool");
        ensurePayloadIndex(TOMBSTONE_DELETE_AT_PAYLOAD, "integer");
    }

    private void ensurePayloadIndex(String field, String schema) {
        var body = MAPPER.createObjectNode();
        body.put("field_name", field);
        body.put("field_schema", schema);
        try {
            transport.exchange(
                    "PUT",
                    collectionPath("/index?wait=true"),
                    write(body));
        } catch (QdrantRequestException error) {
            if (error.statusCode() != 409) {
                throw error;
            }
        }
    }

    private static void validateCollectionDimension(String response, int expectedDimension) {
        try {
            var config = MAPPER.readTree(response).path("result").path("config").path("params");
            var vectors = config.path("vectors");
            var actualDimension = vectors.path("size").asInt(-1);
            if (actualDimension != expectedDimension) {
                throw new IllegalStateException(
                        "Qdrant collection dimension mismatch: expected " + expectedDimension
                                + " but found " + actualDimension);
            }
        } catch (IOException error) {
            throw new IllegalStateException("Qdrant collection metadata is not JSON", error);
        }
    }

    private ObjectNode filterBody() {
        var body = MAPPER.createObjectNode();
        body.set("filter", activeOwnerFilter());
        return body;
    }

    private ObjectNode ownerFilterBody() {
        var body = MAPPER.createObjectNode();
        body.set("filter", ownerFilter());
        return body;
    }

    private ObjectNode ownerFilter() {
        var filter = MAPPER.createObjectNode();
        var clause = filter.putArray("must").addObject();
        clause.put("key", OWNER_PAYLOAD);
        clause.putObject("match").put("value", owner);
        return filter;
    }

    private ObjectNode activeOwnerFilter() {
        var filter = ownerFilter();
        var inactive = filter.putArray("must_not").addObject();
        inactive.put("key", ACTIVE_PAYLOAD);
        inactive.putObject("match").put("value", false);
        return filter;
    }

    private ObjectNode ownerExpiryBefore(long expiresAt) {
        var filter = activeOwnerFilter();
        var clause = filter.withArray("must").addObject();
        clause.put("key", OWNER_EXPIRES_AT_PAYLOAD);
        clause.putObject("range").put("lt", expiresAt);
        return filter;
    }

    private ObjectNode ownerMutationFenceBefore(long mutationFence) {
        var filter = ownerFilter();
        var olderFence = filter.putArray("should").addObject();
        olderFence.put("key", OWNER_MUTATION_FENCE_PAYLOAD);
        olderFence.putObject("range").put("lt", mutationFence);
        filter.withArray("should").addObject()
                .putObject("is_empty").put("key", OWNER_MUTATION_FENCE_PAYLOAD);
        return filter;
    }

    private ObjectNode pointMutationFenceBefore(String id, long mutationFence) {
        var filter = ownerMutationFenceBefore(mutationFence);
        addPointIdCondition(filter, id);
        return filter;
    }

    private ObjectNode pointOperationFilter(String id, long mutationFence, String operationToken) {
        var filter = ownerFilter();
        addPointIdCondition(filter, id);
        var fence = filter.withArray("must").addObject();
        fence.put("key", OWNER_MUTATION_FENCE_PAYLOAD);
        fence.putObject("match").put("value", mutationFence);
        var token = filter.withArray("must").addObject();
        token.put("key", OWNER_OPERATION_TOKEN_PAYLOAD);
        token.putObject("match").put("value", operationToken);
        return filter;
    }

    private ObjectNode pointMutationFenceEqual(String id, long mutationFence) {
        var filter = ownerFilter();
        addPointIdCondition(filter, id);
        var fence = filter.withArray("must").addObject();
        fence.put("key", OWNER_MUTATION_FENCE_PAYLOAD);
        fence.putObject("match").put("value", mutationFence);
        return filter;
    }

    private void addPointIdCondition(ObjectNode filter, String id) {
        filter.withArray("must").addObject()
                .putArray("has_id").add(pointId(owner, id));
    }

    private ObjectNode noExistingPointMatches() {
        var filter = MAPPER.createObjectNode();
        var impossible = filter.putArray("must").addObject();
        impossible.put("key", OWNER_MUTATION_FENCE_PAYLOAD);
        impossible.putObject("range").put("lt", Long.MIN_VALUE);
        return filter;
    }

    private void maintainOwnerLease() {
        if (!lease.enabled()) {
            return;
        }
        synchronized (ownerLeaseMonitor) {
            if (abandoned) {
                return;
            }
            maintainOwnerLeaseLocked();
            return;
        }
    }

    private void maintainOwnerLeaseLocked() {
        renewOwnerLeaseLocked();
        scheduleNextRenewalLocked();
        maybeScavengeOwners();
    }

    private void renewOwnerLeaseIfDueLocked() {
        if (lease.nowEpochMilli() < nextRenewalAt) {
            return;
        }
        renewOwnerLeaseLocked();
        scheduleNextRenewalLocked();
    }

    private void renewOwnerLeaseIfDue() {
        if (!lease.enabled()) {
            return;
        }
        synchronized (ownerLeaseMonitor) {
            if (abandoned) {
                return;
            }
            renewOwnerLeaseIfDueLocked();
        }
    }

    private void scheduleNextRenewalLocked() {
        nextRenewalAt = Math.addExact(lease.nowEpochMilli(), lease.heartbeatIntervalMillis());
    }

    private void maybeScavengeOwners() {
        var now = lease.nowEpochMilli();
        var scheduled = nextScavengeAt.get();
        if (now < scheduled) {
            return;
        }
        var next = Math.addExact(now, lease.scavengeIntervalMillis());
        if (!nextScavengeAt.compareAndSet(scheduled, next)) {
            return;
        }

        var filter = MAPPER.createObjectNode();
        var clause = filter.putArray("must").addObject();
        clause.put("key", OWNER_EXPIRES_AT_PAYLOAD);
        clause.putObject("range").put("lte", lease.scavengeCutoffEpochMilli());
        var body = MAPPER.createObjectNode();
        body.set("filter", filter);
        try {
            tombstone(body, Long.MAX_VALUE);
            deleteExpiredTombstones(now);
        } catch (QdrantRequestException error) {
            if (!error.notFound()) {
                nextScavengeAt.compareAndSet(next, scheduled);
                throw error;
            }
        }
    }

    private void renewOwnerLease() {
        if (!lease.enabled()) {
            return;
        }
        synchronized (ownerLeaseMonitor) {
            renewOwnerLeaseLocked();
        }
    }

    private void renewOwnerLeaseLocked() {
        var expiry = nextLeaseExpiryLocked();
        var body = MAPPER.createObjectNode();
        body.putObject("payload").put(OWNER_EXPIRES_AT_PAYLOAD, expiry);
        body.set("filter", ownerExpiryBefore(expiry));
        try {
            transport.exchange(
                    "POST",
                    collectionPath("/points/payload" + STRONG_WRITE_QUERY),
                    write(body));
        } catch (QdrantRequestException error) {
            if (!error.notFound()) {
                throw error;
            }
        }
    }

    private long nextLeaseExpiryLocked() {
        var clockExpiry = lease.expiresAtEpochMilli();
        var next = Math.max(clockExpiry, lastPublishedExpiry);
        lastPublishedExpiry = next;
        return next;
    }

    private long nextMutationFenceLocked() {
        if (lastPublishedMutationFence == Long.MAX_VALUE) {
            throw new IllegalStateException("Qdrant owner mutation fence exhausted");
        }
        var next = Math.max(lease.nowEpochMilli(), lastPublishedMutationFence + 1L);
        lastPublishedMutationFence = next;
        return next;
    }

    private void deletePoints(ObjectNode selector) {
        transport.exchange(
                "POST",
                collectionPath("/points/delete" + STRONG_WRITE_QUERY),
                write(selector));
    }

    private void deleteExpiredTombstones(long now) {
        var filter = MAPPER.createObjectNode();
        var inactive = filter.putArray("must").addObject();
        inactive.put("key", ACTIVE_PAYLOAD);
        inactive.putObject("match").put("value", false);
        var expired = filter.withArray("must").addObject();
        expired.put("key", TOMBSTONE_DELETE_AT_PAYLOAD);
        expired.putObject("range").put("lte", now);
        var body = MAPPER.createObjectNode();
        body.set("filter", filter);
        deletePoints(body);
    }

    private void tombstone(ObjectNode selector, long mutationFence) {
        tombstone(selector, selector, mutationFence);
    }

    private void tombstone(
            ObjectNode markSelector, ObjectNode cleanupSelector, long mutationFence) {
        var mark = markSelector.deepCopy();
        var payload = mark.putObject("payload");
        payload.put(OWNER_MUTATION_FENCE_PAYLOAD, mutationFence);
        payload.put(ACTIVE_PAYLOAD, false);
        payload.put(TOMBSTONE_DELETE_AT_PAYLOAD, tombstoneDeleteAtEpochMilli());
        transport.exchange(
                "POST",
                collectionPath("/points/payload" + STRONG_WRITE_QUERY),
                write(mark));

        var vectors = cleanupSelector.deepCopy();
        vectors.putArray("vectors").add("");
        transport.exchange(
                "POST",
                collectionPath("/points/vectors/delete" + STRONG_WRITE_QUERY),
                write(vectors));

        var scrub = cleanupSelector.deepCopy();
        var keys = scrub.putArray("keys");
        keys.add("entryId");
        keys.add("content");
        keys.add("tier");
        keys.add(OWNER_EXPIRES_AT_PAYLOAD);
        keys.add(OWNER_OPERATION_TOKEN_PAYLOAD);
        transport.exchange(
                "POST",
                collectionPath("/points/payload/delete" + STRONG_WRITE_QUERY),
                write(scrub));
    }

    private long tombstoneDeleteAtEpochMilli() {
        var replayHorizonStart = Math.max(lease.nowEpochMilli(), lastPublishedExpiry);
        return Math.addExact(replayHorizonStart, lease.tombstoneRetentionMillis());
    }

    private void requireLiveOwner() {
        if (abandoned) {
            throw new IllegalStateException("Qdrant lifecycle owner is closed");
        }
    }

    private void requirePublicationLease(long publishedExpiry) {
        requireLiveOwner();
        if (!lease.publicationStillOwned(publishedExpiry)) {
            throw new IllegalStateException("Qdrant owner lease expired during point publication");
        }
    }

    private String collectionPath(String suffix) {
        return "/collections/" + config.collection() + suffix;
    }

    private static long initialRenewalAt(RemoteOwnerLease lease) {
        return lease.enabled()
                ? Math.addExact(lease.nowEpochMilli(), lease.heartbeatIntervalMillis())
                : Long.MAX_VALUE;
    }

    static String pointId(String owner, String entryId) {
        var seed = owner + '\u0000' + entryId;
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static String requireOwner(String owner) {
        var checked = Objects.requireNonNull(owner, "owner").strip();
        if (checked.isEmpty()) {
            throw new IllegalArgumentException("owner must not be blank");
        }
        return checked;
    }

    private static String write(ObjectNode body) {
        try {
            return MAPPER.writeValueAsString(body);
        } catch (IOException error) {
            throw new IllegalStateException("Could not write Qdrant JSON", error);
        }
    }

    private static String text(JsonNode node, String field) {
        var value = node.get(field);
        if (value == null || value.isNull()) {
            return null;
        }
        var text = value.asText();
        return text == null || text.isBlank() ? null : text;
    }

    private record PublicationAttempt(
            long expiresAt,
            long activeFence,
            String operationToken) {}
}
