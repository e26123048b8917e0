package com.zalsavan.intelligence.rag.vector;

import com.zalsavan.memory.advanced.ScoredEntry;
import com.zalsavan.memory.advanced.VectorIndex;
import com.zalsavan.memory.strategy.MemoryEntry;
import com.zalsavan.memory.strategy.MemoryTier;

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
 * A {@link VectorIndex} backed by pgvector.
 *
 * <p>It indexes tier-qualified {@link MemoryEntry}s under explicitly supplied vectors and is
 * searched via {@link #searchByVector(float[], int)}. Every point is tagged with an owner so that
 * searches, counts and clears only see this index's own points.
 *
 * <p>It is <b>opt-in</b>: nothing is built until a pgvector JDBC URL is supplied via
 * {@value #URL_PROPERTY} or the {@value #URL_ENV} environment variable. When an owner lease is
 * enabled, the owner generation is opened, renewed and closed through a
 * {@link LifecyclePgvectorTransport}.
 */
public final class PgvectorVectorIndex implements VectorIndex {

    /** JVM system property supplying the pgvector JDBC URL. */
    public static final String URL_PROPERTY = "zalsavan.vector.pgvector.url";
    /** Environment variable supplying the pgvector JDBC URL. */
    public static final String URL_ENV = "ZALSAVAN_VECTOR_PGVECTOR_URL";
    /** JVM system property naming the table (optional; defaults to {@value #DEFAULT_TABLE}). */
    public static final String TABLE_PROPERTY = "zalsavan.vector.pgvector.table";
    /** Default table name. */
    public static final String DEFAULT_TABLE = "zalsavan_vectors";

    /** The owner tag used when no per-scope partition is active. */
    static final String SHARED_OWNER = "default";

    /** PostgreSQL's identifier length limit in bytes. */
    private static final int POSTGRES_IDENTIFIER_LIMIT = 63;
    /** Length of the namespace suffix appended to scoped table names. */
    private static final int NAMESPACE_HEX_LENGTH = 32;

    private static final Logger logger = LoggerFactory.getLogger(PgvectorVectorIndex.class);

    private final PgvectorTransport transport;
    private final PgvectorTransport.Config config;
    private final String owner;
    private final String ownerGeneration;
    private final RemoteOwnerLease lease;
    private final RemoteOwnerHeartbeat heartbeat;
    /**
     * Guards ownerOpened, nextRenewalAt, lastPublishedExpiry, the schema flag and every lifecycle
     * transport call.
     */
    private final Object ownerLeaseMonitor = new Object();
    /**
     * Long.MIN_VALUE makes the first check scavenge at once. The compare-and-set lets only one
     * caller claim each scheduled scavenge.
     */
    private final AtomicLong nextScavengeAt = new AtomicLong(Long.MIN_VALUE);
    private long nextRenewalAt;
    /**
     * The highest lease expiry ever sent to the transport; the tombstone horizon must start no
     * earlier than this.
     */
    private long lastPublishedExpiry = Long.MIN_VALUE;
    private boolean ownerOpened;
    /**
     * Never reset. Once set, lease-managed calls throw and the heartbeat does nothing.
     */
    private volatile boolean abandoned;
    /** Set under {@link #ownerLeaseMonitor} once the schema has been ensured. */
    private volatile boolean schemaReady;

    /**
     * Builds an index over the supplied transport for the shared owner. Usually obtained via
     * {@link #configured()}.
     *
     * @param transport the persistence + nearest-neighbour boundary
     * @param config    the connection + schema configuration (table + index kind)
     */
    public PgvectorVectorIndex(PgvectorTransport transport, PgvectorTransport.Config config) {
        this(transport, config, SHARED_OWNER, RemoteOwnerLease.disabled());
    }

    /** Builds an unmanaged index partitioned to {@code owner}. */
    PgvectorVectorIndex(PgvectorTransport transport, PgvectorTransport.Config config, String owner) {
        this(transport, config, owner, RemoteOwnerLease.disabled());
    }

    PgvectorVectorIndex(PgvectorTransport transport, PgvectorTransport.Config config, String owner,
                        RemoteOwnerLease lease) {
        this.transport = Objects.requireNonNull(transport, "transport");
        this.config = Objects.requireNonNull(config, "config");
        this.owner = requireOwner(owner);
        // A random generation per instance, distinct from any earlier instance that used the same
        // owner.
        ownerGeneration = UUID.randomUUID().toString();
        this.lease = Objects.requireNonNull(lease, "lease");
        // With the lease disabled this is Long.MAX_VALUE, so a renewal never falls due.
        nextRenewalAt = initialRenewalAt(lease);
        // Started last, after every field the heartbeat callback reads has been assigned.
        heartbeat = RemoteOwnerHeartbeat.start(this, PgvectorVectorIndex::maintainOwnerLease, lease);
    }

    /**
     * Builds the index from {@link #URL_PROPERTY} (else {@link #URL_ENV}), or {@link Optional#empty()}
     * when neither is supplied.
     */
    public static Optional<PgvectorVectorIndex> configured() {
        return configured(null);
    }

    /** Builds an unmanaged index whose table and owner both follow {@code scope}. */
    public static Optional<PgvectorVectorIndex> configured(String scope) {
        return configured(scope, scope, false);
    }

    /**
     * Builds an index whose table follows {@code storageScope} and whose owner follows
     * {@code ownership}; {@code lifecycle} selects whether the owner lease is managed.
     */
    static Optional<PgvectorVectorIndex> configured(String storageScope, String ownership, boolean lifecycle) {
        // Returns empty before reading any other property, so a missing URL never fails on a bad
        // table or index setting.
        String url = configuredUrl();
        if (url == null) {
            return Optional.empty();
        }
        String base = System.getProperty(TABLE_PROPERTY, DEFAULT_TABLE);
        // The table follows storageScope while the owner follows ownership, and the two may
        // differ.
        String table = scopedTable(base, storageScope);
        String user = System.getProperty("zalsavan.vector.pgvector.user", "");
        String password = System.getProperty("zalsavan.vector.pgvector.password", "");
        PgvectorTransport.IndexKind kind =
                PgvectorTransport.IndexKind.parse(System.getProperty("zalsavan.vector.pgvector.index", "hnsw"));
        PgvectorTransport.Config config = new PgvectorTransport.Config(url, user, password, table, kind);
        return Optional.of(open(new JdbcPgvectorTransport(config), config, ownership,
                RemoteOwnerLease.configured(lifecycle)));
    }

    /** Builds an unmanaged index over an injected transport for {@code scope}. */
    static PgvectorVectorIndex configured(String scope, PgvectorTransport transport,
                                          PgvectorTransport.Config config) {
        return open(transport, config, scope);
    }

    /** Builds an unmanaged index over an injected transport for {@code scope}. */
    static PgvectorVectorIndex open(PgvectorTransport transport, PgvectorTransport.Config config, String scope) {
        return open(transport, config, scope, RemoteOwnerLease.disabled());
    }

    static PgvectorVectorIndex open(PgvectorTransport transport, PgvectorTransport.Config config,
                                    String scope, RemoteOwnerLease lease) {
        return new PgvectorVectorIndex(transport, config, ownerFor(scope), lease);
    }

    /** Maps a scope to its owner tag; a blank scope uses {@link #SHARED_OWNER}. */
    static String ownerFor(String scope) {
        // Blank or null shares SHARED_OWNER; any other scope is fingerprinted.
        return scope == null || scope.isBlank() ? SHARED_OWNER : VectorScopeFingerprint.owner(scope);
    }

    /** Whether a pgvector URL is configured. */
    public static boolean isConfigured() {
        return configuredUrl() != null;
    }

    /**
     * Returns the physical table name for {@code base} and {@code scope}. A non-blank scope, or a
     * base that is not a safe identifier within PostgreSQL's limit, yields a sanitized prefix plus
     * a namespace suffix derived from both; otherwise {@code base} is returned unchanged.
     *
     * @param base  the configured base table name
     * @param scope the tenant scope, or null for the shared table
     * @return the scoped or sanitized table name, or {@code base} unchanged
     */
    public static String scopedTable(String base, String scope) {
        // For example, base "zalsavan_vectors" with a null scope is returned as is. With a scope, the
        // prefix is capped at 63 - 1 - 32 = 30 bytes, keeping one byte for '_' and 32 for the
        // namespace suffix.
        String prefix = Objects.requireNonNull(base, "base").strip();
        if (prefix.isEmpty()) {
            throw new IllegalArgumentException("base must not be blank");
        }
        // The NUL separator keeps base "ab" with scope "c" apart from base "a" with scope "bc".
        // The base is stripped here, but the scope is not.
        String identity = scope == null || scope.isBlank() ? prefix : prefix + '\0' + scope;
        // && binds tighter than ||. The name is rewritten when a scope is present, or when the
        // base is unsafe or longer than 63 bytes.
        if (scope != null && !scope.isBlank()
                || !isSafeIdentifier(prefix) || utf8Length(prefix) > POSTGRES_IDENTIFIER_LIMIT) {
            int prefixLimit = POSTGRES_IDENTIFIER_LIMIT - 1 - NAMESPACE_HEX_LENGTH;
            return safeAsciiPrefix(prefix, prefixLimit) + '_' + VectorScopeFingerprint.namespace(identity);
        }
        return prefix;
    }

    /** Resolves the configured URL: the system property first, then the environment variable. */
    static String configuredUrl() {
        // The property wins over the environment variable; blank values count as unset, and the
        // result is stripped.
        String property = System.getProperty(URL_PROPERTY);
        if (property != null && !property.isBlank()) {
            return property.strip();
        }
        String env = System.getenv(URL_ENV);
        if (env != null && !env.isBlank()) {
            return env.strip();
        }
        return null;
    }

    /** The effective table name (base or scoped). */
    String table() {
        return config.table();
    }

    /** The owner tag of this index's points. */
    String owner() {
        return owner;
    }

    /** Identifies this exact ownership generation. */
    String ownerGeneration() {
        return ownerGeneration;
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
        // Runs first, so the schema exists and, under a lease, the owner is opened before any
        // write.
        ensureSchema(vector.length);
        var point = new PgvectorTransport.Point(pointId(owner, id), entry.id(), entry.content(),
                entry.tier().name(), owner, vector);
        // Order under the lease: reject an abandoned index, open the owner, renew if due,
        // scavenge, then write with a fresh expiry.
        if (lease.enabled()) {
            synchronized (ownerLeaseMonitor) {
                requireLiveOwner();
                ensureManagedOwnerOpenLocked();
                try {
                    renewOwnerLeaseIfDueLocked();
                    maybeScavengeOwners();
                    long ownerExpiresAt = lease.expiresAtEpochMilli();
                    lifecycleTransport().upsertLeased(point, ownerGeneration, ownerExpiresAt);
                    // Keeps the maximum so a later tombstone outlives every expiry already
                    // published.
                    lastPublishedExpiry = Math.max(lastPublishedExpiry, ownerExpiresAt);
                } catch (PgvectorLifecycleClosedException closed) {
                    // The remote side closed this generation, so the index stops the heartbeat and
                    // fails every later leased call.
                    abandonLocally();
                    throw closed;
                }
            }
            // Prevents the leased path from falling through to the plain upsert.
            return;
        }
        transport.upsert(point);
    }

    @Override
    public boolean remove(String id) {
        Objects.requireNonNull(id, "id");
        if (lease.enabled()) {
            synchronized (ownerLeaseMonitor) {
                requireLiveOwner();
                ensureManagedOwnerOpenLocked();
                try {
                    return lifecycleTransport().deleteLeased(pointId(owner, id), owner, ownerGeneration);
                } catch (PgvectorLifecycleClosedException closed) {
                    abandonLocally();
                    throw closed;
                }
            }
        }
        return transport.delete(pointId(owner, id));
    }

    @Override
    public void clear() {
        // Sets abandoned and stops the heartbeat in both modes. A leased owner is closed with a
        // tombstone, and only if it was ever opened; unleased rows are deleted. requireLiveOwner
        // ignores abandoned without a lease, so an unleased index stays usable afterwards.
        synchronized (ownerLeaseMonitor) {
            abandoned = true;
            heartbeat.close();
            if (lease.enabled()) {
                if (ownerOpened) {
                    lifecycleTransport().closeOwner(owner, ownerGeneration, tombstoneUntilEpochMilli());
                }
                return;
            }
            transport.deleteByOwner(owner);
        }
    }

    public int size() {
        if (!lease.enabled()) {
            return transport.countByOwner(owner);
        }
        synchronized (ownerLeaseMonitor) {
            requireLiveOwner();
            // The owner opens only on a write, so an unopened owner has no rows and no remote call
            // is made.
            if (!ownerOpened) {
                return 0;
            }
            try {
                renewOwnerLeaseIfDueLocked();
                return lifecycleTransport().countLeased(owner, ownerGeneration);
            } catch (PgvectorLifecycleClosedException closed) {
                abandonLocally();
                throw closed;
            }
        }
    }

    @Override
    public List<ScoredEntry> searchByVector(float[] queryVector, int topK) {
        Objects.requireNonNull(queryVector, "queryVector");
        // A non-positive topK returns empty without a remote call.
        if (topK <= 0) {
            return List.of();
        }
        if (!lease.enabled()) {
            return scoredEntries(transport.search(queryVector, topK, owner));
        }
        synchronized (ownerLeaseMonitor) {
            requireLiveOwner();
            if (!ownerOpened) {
                return List.of();
            }
            try {
                renewOwnerLeaseIfDueLocked();
                return scoredEntries(
                        lifecycleTransport().searchLeased(queryVector, topK, owner, ownerGeneration));
            } catch (PgvectorLifecycleClosedException closed) {
                abandonLocally();
                throw closed;
            }
        }
    }

    /**
     * A stored tier name that MemoryTier does not know becomes SEMANTIC and is logged at debug
     * instead of failing the search.
     */
    private List<ScoredEntry> scoredEntries(List<PgvectorTransport.ScoredPoint> hits) {
        List<ScoredEntry> scored = new ArrayList<>();
        for (var hit : hits) {
            MemoryTier tier = MemoryTier.SEMANTIC;
            try {
                tier = MemoryTier.valueOf(hit.point().tier());
            } catch (IllegalArgumentException e) {
                logger.debug("pgvector row has unknown memory tier {}", hit.point().tier(), e);
            }
            scored.add(new ScoredEntry(
                    new MemoryEntry(hit.point().entryId(), hit.point().content(), tier), hit.score()));
        }
        return List.copyOf(scored);
    }

    /**
     * Heartbeat callback. An abandoned index returns quietly instead of throwing. Scavenging runs
     * even before the owner is opened.
     */
    private void maintainOwnerLease() {
        if (!lease.enabled()) {
            return;
        }
        synchronized (ownerLeaseMonitor) {
            if (abandoned) {
                return;
            }
            if (ownerOpened) {
                try {
                    renewOwnerLease();
                } catch (PgvectorLifecycleClosedException closed) {
                    // As on the calls: a generation the remote side closed stops the heartbeat.
                    abandonLocally();
                    throw closed;
                }
                scheduleNextRenewalLocked();
            }
            maybeScavengeOwners();
        }
    }

    private void renewOwnerLeaseIfDueLocked() {
        if (abandoned || !ownerOpened) {
            return;
        }
        // Reads and writes renew only when the heartbeat has not done so within one interval.
        if (lease.nowEpochMilli() < nextRenewalAt) {
            return;
        }
        renewOwnerLease();
        scheduleNextRenewalLocked();
    }

    private void scheduleNextRenewalLocked() {
        // addExact throws ArithmeticException on overflow instead of wrapping into the past.
        nextRenewalAt = Math.addExact(lease.nowEpochMilli(), lease.heartbeatIntervalMillis());
    }

    /**
     * For example, with now = 1000 and an interval of 500 the next slot is 1500, and earlier calls
     * skip. The restore on failure succeeds only if no other caller has moved the schedule since.
     */
    private void maybeScavengeOwners() {
        long now = lease.nowEpochMilli();
        long scheduled = nextScavengeAt.get();
        if (now < scheduled) {
            return;
        }
        long next = Math.addExact(now, lease.scavengeIntervalMillis());
        if (nextScavengeAt.compareAndSet(scheduled, next)) {
            try {
                lifecycleTransport().deleteExpiredOwners(
                        lease.scavengeCutoffEpochMilli(), tombstoneUntilEpochMilli(), lease.nowEpochMilli());
            } catch (RuntimeException failure) {
                // Restore the previous schedule so the next call retries the scavenge.
                nextScavengeAt.compareAndSet(next, scheduled);
                throw failure;
            }
        }
    }

    private void renewOwnerLease() {
        if (!lease.enabled()) {
            return;
        }
        long ownerExpiresAt = lease.expiresAtEpochMilli();
        lifecycleTransport().renewOwner(owner, ownerGeneration, ownerExpiresAt);
        lastPublishedExpiry = Math.max(lastPublishedExpiry, ownerExpiresAt);
    }

    /**
     * Fails on the first leased call, not at construction, when the transport lacks owner leases.
     */
    private LifecyclePgvectorTransport lifecycleTransport() {
        if (transport instanceof LifecyclePgvectorTransport lifecycle) {
            return lifecycle;
        }
        throw new IllegalStateException("lifecycle-managed pgvector transport lacks owner leases");
    }

    private static long initialRenewalAt(RemoteOwnerLease lease) {
        return lease.enabled() ? Math.addExact(lease.nowEpochMilli(), lease.heartbeatIntervalMillis())
                : Long.MAX_VALUE;
    }

    /**
     * The schema is ensured once per instance, with the dimension of the first vector upserted.
     * schemaReady is set only after success, so a failed attempt is retried.
     */
    private void ensureSchema(int dimension) {
        synchronized (ownerLeaseMonitor) {
            requireLiveOwner();
            if (!schemaReady) {
                transport.ensureSchema(dimension);
                schemaReady = true;
            }
            ensureManagedOwnerOpenLocked();
        }
    }

    /**
     * ownerOpened is set only after openOwner returns, so a failed open is retried on the next
     * call.
     */
    private void ensureManagedOwnerOpenLocked() {
        if (!lease.enabled() || ownerOpened) {
            return;
        }
        long ownerExpiresAt = lease.expiresAtEpochMilli();
        lifecycleTransport().openOwner(owner, ownerGeneration, ownerExpiresAt);
        lastPublishedExpiry = Math.max(lastPublishedExpiry, ownerExpiresAt);
        ownerOpened = true;
        scheduleNextRenewalLocked();
    }

    private void requireLiveOwner() {
        if (lease.enabled() && abandoned) {
            throw new IllegalStateException("pgvector lifecycle owner is closed");
        }
    }

    private void abandonLocally() {
        abandoned = true;
        heartbeat.close();
    }

    /**
     * For example, with now = 1000, a last published expiry of 4000 and a retention of 600, the
     * tombstone lasts until 4600.
     */
    private long tombstoneUntilEpochMilli() {
        long replayHorizonStart = Math.max(lease.nowEpochMilli(), lastPublishedExpiry);
        return Math.addExact(replayHorizonStart, lease.tombstoneRetentionMillis());
    }

    /**
     * The deterministic primary key for {@code (owner, entryId)}: a name-based UUID over the
     * NUL-separated pair.
     */
    static String pointId(String owner, String entryId) {
        // Always the same ID for the same pair; the NUL separator stops "ab"+"c" from matching
        // "a"+"bc". nameUUIDFromBytes yields a type-3 (MD5) UUID.
        String seed = owner + '\0' + entryId;
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static String requireOwner(String owner) {
        String checked = Objects.requireNonNull(owner, "owner").strip();
        if (checked.isEmpty()) {
            throw new IllegalArgumentException("owner must not be blank");
        }
        return checked;
    }

    private static int utf8Length(String value) {
        return value.getBytes(StandardCharsets.UTF_8).length;
    }

    private static boolean isSafeIdentifier(String value) {
        if (value.isEmpty() || !isIdentifierStart(value.charAt(0))) {
            return false;
        }
        for (int index = 1; index < value.length(); index++) {
            if (!isIdentifierPart(value.charAt(index))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Drops leading non-identifier characters, turns each run of other invalid characters into one
     * '_', and puts '_' before a leading digit. For example, "9 tables!" becomes "_9_tables_"; an
     * empty result becomes "zalsavan".
     */
    private static String safeAsciiPrefix(String value, int byteLimit) {
        StringBuilder bounded = new StringBuilder();
        for (int offset = 0; offset < value.length() && bounded.length() < byteLimit; offset++) {
            char candidate = value.charAt(offset);
            if (bounded.isEmpty()) {
                if (isIdentifierStart(candidate)) {
                    bounded.append(candidate);
                } else if (isIdentifierPart(candidate)) {
                    bounded.append('_').append(candidate);
                }
            } else if (isIdentifierPart(candidate)) {
                bounded.append(candidate);
            } else if (bounded.charAt(bounded.length() - 1) != '_') {
                bounded.append('_');
            }
        }
        // The escaped prefix remains valid after byte truncation because every accepted
        // character is one ASCII identifier byte.
        if (bounded.length() > byteLimit) {
            bounded.setLength(byteLimit);
        }
        return bounded.isEmpty() ? "zalsavan" : bounded.toString();
    }

    /**
     * Only ASCII letters and '_' count, so any non-ASCII character makes a base unsafe.
     */
    private static boolean isIdentifierStart(char candidate) {
        return candidate == '_' || candidate >= 'A' && candidate <= 'Z'
                || candidate >= 'a' && candidate <= 'z';
    }

    private static boolean isIdentifierPart(char candidate) {
        return isIdentifierStart(candidate) || candidate >= '0' && candidate <= '9';
    }

}
