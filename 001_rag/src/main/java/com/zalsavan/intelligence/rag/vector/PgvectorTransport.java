package com.zalsavan.intelligence.rag.vector;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/**
 * The raw pgvector persistence + nearest-neighbour boundary that {@link PgvectorVectorIndex} drives.
 *
 * <p>The {@link JdbcPgvectorTransport} production binding is the one that talks to PostgreSQL.
 *
 * <p>Every method operates on a scope-namespaced <b>point id</b> (see
 * {@link PgvectorVectorIndex#pointId(String, String)}), so two scopes that share a logical
 * entry id never collide. The {@code owner} argument lets {@link #deleteByOwner(String)} /
 * {@link #countByOwner(String)} scope a row-set to one configured index.
 */
public interface PgvectorTransport {

    /** Creates the schema for vectors of the given dimension. */
    void ensureSchema(int dimension);

    /** Inserts-or-replaces one point. */
    void upsert(Point point);

    /** Removes one point; {@code true} if it existed. */
    boolean delete(String pointId);

    /** Removes every point owned by {@code owner}. */
    void deleteByOwner(String owner);

    /** Counts the points owned by {@code owner}. */
    int countByOwner(String owner);

    /** Loads one point by id, if present. */
    Optional<Point> get(String pointId);

    /**
     * Nearest-neighbour search among the points owned by {@code owner}, capped at {@code topK}.
     */
    List<ScoredPoint> search(float[] queryVector, int topK, String owner);

    /**
     * One stored point as the transport sees it.
     *
     * @param pointId the deterministic scope-namespaced primary key
     * @param entryId the caller's business entry id
     * @param content the indexed content
     * @param tier    the caller's {@code MemoryTier} name
     * @param owner   the scope that owns this point
     * @param vector  the embedding
     */
    record Point(String pointId, String entryId, String content, String tier, String owner,
                 float[] vector) {
        /**
         * Every component must be non-null. The vector array is stored as given, and a record's
         * equals compares float[] components by reference.
         */
        public Point {
            Objects.requireNonNull(pointId, "pointId");
            Objects.requireNonNull(entryId, "entryId");
            Objects.requireNonNull(content, "content");
            Objects.requireNonNull(tier, "tier");
            Objects.requireNonNull(owner, "owner");
            Objects.requireNonNull(vector, "vector");
        }
    }

    /**
     * A search hit.
     *
     * @param point the stored point
     * @param score the similarity score
     */
    record ScoredPoint(Point point, double score) {
        /**
         * Only the point is checked, so any score value is accepted.
         */
        public ScoredPoint {
            Objects.requireNonNull(point, "point");
        }
    }

    /** Which pgvector approximate-nearest-neighbour index to create over the vector column. */
    enum IndexKind {
        HNSW, IVFFLAT;

        /** Parses a property value; blank means {@link #HNSW}, anything else must be known. */
        static IndexKind parse(String raw) {
            // Null or blank falls back to HNSW. Matching strips whitespace and ignores case, so "
            // IVF " parses as IVFFLAT.
            if (raw == null || raw.isBlank()) {
                return HNSW;
            }
            return switch (raw.strip().toLowerCase(Locale.ROOT)) {
                case "hnsw" -> HNSW;
                case "ivfflat", "ivf" -> IVFFLAT;
                default -> throw new IllegalArgumentException(
                        "zalsavan.vector.pgvector.index must be hnsw or ivfflat: " + raw);
            };
        }
    }

    /**
     * The connection + schema configuration for a {@link PgvectorTransport}.
     *
     * @param jdbcUrl  the JDBC URL (e.g. {@code jdbc:postgresql://host:5432/db})
     * @param user     the connection user (empty means "not supplied")
     * @param password the connection password (empty means "not supplied")
     * @param table    the table name (at most PostgreSQL's 63-byte identifier limit)
     * @param indexKind the pgvector index to create
     */
    record Config(String jdbcUrl, String user, String password, String table, IndexKind indexKind) {
        private static final int POSTGRES_IDENTIFIER_LIMIT_BYTES = 63;

        public Config {
            // The URL and table are stored stripped and must not be blank, while a null user or
            // password becomes the empty string.
            jdbcUrl = requireText(jdbcUrl, "jdbcUrl");
            user = user == null ? "" : user;
            password = password == null ? "" : password;
            table = requireText(table, "table");
            // The limit counts UTF-8 bytes, not chars: 32 two-byte characters make 64 bytes and
            // are rejected.
            if (table.getBytes(StandardCharsets.UTF_8).length
                    > POSTGRES_IDENTIFIER_LIMIT_BYTES) {
                throw new IllegalArgumentException(
                        "table must not exceed PostgreSQL's 63-byte identifier limit");
            }
            // A null kind defaults to HNSW, the same as a blank property.
            indexKind = indexKind == null ? IndexKind.HNSW : indexKind;
        }

        /**
         * Returns the stripped value, so callers store the trimmed text.
         */
        private static String requireText(String value, String name) {
            String checked = Objects.requireNonNull(value, name).strip();
            if (checked.isEmpty()) {
                throw new IllegalArgumentException(name + " must not be blank");
            }
            return checked;
        }
    }
}
