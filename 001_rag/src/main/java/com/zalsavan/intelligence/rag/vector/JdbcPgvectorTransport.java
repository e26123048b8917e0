package com.zalsavan.intelligence.rag.vector;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

/** pgvector-backed {@link PgvectorTransport} over direct JDBC. */
public final class JdbcPgvectorTransport implements LifecyclePgvectorTransport {
    private static final String DRIVER = "org.postgresql.Driver";
    private static final Set<String> BOUNDED_TIMEOUT_KEYS = Set.of(
            "connecttimeout", "sockettimeout", "cancelsignaltimeout");

    private final PgvectorTransport.Config config;

    public JdbcPgvectorTransport(PgvectorTransport.Config config) {
        this.config = Objects.requireNonNull(config, "config");
        rejectTimeoutOverrides(config.jdbcUrl());
    }

    @Override
    public void ensureSchema(int dimension) {
        if (dimension <= 0) throw new IllegalArgumentException("dimension must be positive");
        String table = quote(config.table());
        String index = quote(indexName(config.table(), "embedding"));
        String ownerIndex = quote(indexName(config.table(), "owner"));
        String expiryIndex = quote(indexName(config.table(), "expiry"));
        String ownerTable = quote(ownerStateTable());
        String opclass = config.indexKind() == PgvectorTransport.IndexKind.IVFFLAT
                ? "ivfflat (embedding vector_cosine_ops) WITH (lists = 100)"
                : "hnsw (embedding vector_cosine_ops)";

        try (Connection connection = open(); Statement statement = connection.createStatement()) {
            statement.execute("CREATE EXTENSION IF NOT EXISTS vector");
            statement.execute("CREATE TABLE IF NOT EXISTS " + table
                    + " (point_id VARCHAR(36) PRIMARY KEY, entry_id TEXT NOT NULL,"
                    + " content TEXT NOT NULL, tier TEXT NOT NULL, owner TEXT NOT NULL,"
                    + " owner_generation TEXT NOT NULL DEFAULT '',"
                    + " owner_expires_at BIGINT NOT NULL DEFAULT 0,"
                    + " embedding vector(" + dimension + ") NOT NULL)");
            statement.execute("ALTER TABLE " + table
                    + " ADD COLUMN IF NOT EXISTS owner_generation TEXT NOT NULL DEFAULT ''");
            statement.execute("ALTER TABLE " + table
                    + " ADD COLUMN IF NOT EXISTS owner_expires_at BIGINT NOT NULL DEFAULT 0");
            statement.execute("CREATE INDEX IF NOT EXISTS " + index + " ON " + table
                    + " USING " + opclass);
            statement.execute("CREATE INDEX IF NOT EXISTS " + ownerIndex + " ON " + table + " (owner)");
            statement.execute("CREATE INDEX IF NOT EXISTS " + expiryIndex + " ON " + table
                    + " (owner_expires_at)");
            statement.execute("CREATE TABLE IF NOT EXISTS " + ownerTable
                    + " (owner TEXT PRIMARY KEY, generation TEXT NOT NULL,"
                    + " owner_expires_at BIGINT NOT NULL, active BOOLEAN NOT NULL,"
                    + " tombstone_until BIGINT NOT NULL DEFAULT 0)");
            validateDimension(connection, dimension);
        } catch (SQLException ex) {
            throw wrap("ensureSchema", ex);
        }
    }

    @Override
    public void upsert(PgvectorTransport.Point point) {
        String sql = "INSERT INTO " + quote(config.table())
                + " (point_id, entry_id, content, tier, owner, embedding)"
                + " VALUES (?, ?, ?, ?, ?, ?::vector)"
                + " ON CONFLICT (point_id) DO UPDATE SET entry_id = EXCLUDED.entry_id,"
                + " content = EXCLUDED.content, tier = EXCLUDED.tier, owner = EXCLUDED.owner,"
                + " embedding = EXCLUDED.embedding";
        try (Connection connection = open();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            bindPoint(statement, point);
            statement.executeUpdate();
        } catch (SQLException ex) {
            throw wrap("upsert", ex);
        }
    }

    @Override
    public void openOwner(String owner, String generation, long ownerExpiresAt) {
        String table = quote(ownerStateTable());
        String sql = "INSERT INTO " + table
                + " (owner, generation, owner_expires_at, active, tombstone_until)"
                + " VALUES (?, ?, ?, TRUE, 0)"
                + " ON CONFLICT (owner) DO UPDATE SET"
                + " owner_expires_at = GREATEST(" + table + ".owner_expires_at,"
                + " EXCLUDED.owner_expires_at) WHERE " + table + ".generation ="
                + " EXCLUDED.generation AND " + table + ".active";
        try (Connection connection = open()) {
            begin(connection);
            try {
                lockOwner(connection, owner);
                try (PreparedStatement statement = connection.prepareStatement(sql)) {
                    statement.setString(1, requireDbSafeOwner(owner));
                    statement.setString(2, requireGeneration(generation));
                    statement.setLong(3, ownerExpiresAt);
                    requireLifecycleUpdate(statement.executeUpdate(), owner);
                }
                connection.commit();
            } catch (SQLException | RuntimeException ex) {
                rollback(connection, ex);
                throw ex;
            }
        } catch (SQLException ex) {
            throw wrap("openOwner", ex);
        }
    }

    @Override
    public void upsertLeased(PgvectorTransport.Point point, String generation, long ownerExpiresAt) {
        String stateTable = quote(ownerStateTable());
        String refresh = "UPDATE " + stateTable
                + " SET owner_expires_at = GREATEST(owner_expires_at, ?)"
                + " WHERE owner = ? AND generation = ? AND active";
        String sql = "INSERT INTO " + quote(config.table())
                + " (point_id, entry_id, content, tier, owner, owner_generation, owner_expires_at, embedding)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?::vector)"
                + " ON CONFLICT (point_id) DO UPDATE SET entry_id = EXCLUDED.entry_id,"
                + " content = EXCLUDED.content, tier = EXCLUDED.tier, owner = EXCLUDED.owner,"
                + " owner_generation = EXCLUDED.owner_generation,"
                + " owner_expires_at = GREATEST(" + quote(config.table())
                + ".owner_expires_at, EXCLUDED.owner_expires_at),"
                + " embedding = EXCLUDED.embedding";
        try (Connection connection = open()) {
            begin(connection);
            try {
                lockOwner(connection, point.owner());
                try (PreparedStatement statement = connection.prepareStatement(refresh)) {
                    statement.setLong(1, ownerExpiresAt);
                    statement.setString(2, requireDbSafeOwner(point.owner()));
                    statement.setString(3, requireGeneration(generation));
                    requireLifecycleUpdate(statement.executeUpdate(), point.owner());
                }
                try (PreparedStatement statement = connection.prepareStatement(sql)) {
                    bindLeasedPoint(statement, point, generation, ownerExpiresAt);
                    statement.executeUpdate();
                }
                connection.commit();
            } catch (SQLException | RuntimeException ex) {
                rollback(connection, ex);
                throw ex;
            }
        } catch (SQLException ex) {
            throw wrap("upsertLeased", ex);
        }
    }

    @Override
    public boolean deleteLeased(String pointId, String owner, String generation) {
        String stateTable = quote(ownerStateTable());
        String requireActive = "SELECT 1 FROM " + stateTable
                + " WHERE owner = ? AND generation = ? AND active";
        String sql = "DELETE FROM " + quote(config.table())
                + " WHERE point_id = ? AND owner = ? AND owner_generation = ?";
        try (Connection connection = open()) {
            begin(connection);
            try {
                lockOwner(connection, owner);
                try (PreparedStatement statement = connection.prepareStatement(requireActive)) {
                    statement.setString(1, requireDbSafeOwner(owner));
                    statement.setString(2, requireGeneration(generation));
                    try (ResultSet rows = statement.executeQuery()) {
                        if (!rows.next()) throw lifecycleClosed(owner);
                    }
                }
                int changed;
                try (PreparedStatement statement = connection.prepareStatement(sql)) {
                    statement.setString(1, Objects.requireNonNull(pointId, "pointId"));
                    statement.setString(2, requireDbSafeOwner(owner));
                    statement.setString(3, requireGeneration(generation));
                    changed = statement.executeUpdate();
                }
                connection.commit();
                return changed > 0;
            } catch (SQLException | RuntimeException ex) {
                rollback(connection, ex);
                throw ex;
            }
        } catch (SQLException ex) {
            throw wrap("deleteLeased", ex);
        }
    }

    @Override
    public boolean delete(String pointId) {
        String sql = "DELETE FROM " + quote(config.table()) + " WHERE point_id = ?";
        try (Connection connection = open();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, pointId);
            return statement.executeUpdate() > 0;
        } catch (SQLException ex) {
            if (undefinedTable(ex)) return false;
            throw wrap("delete", ex);
        }
    }

    @Override
    public void deleteByOwner(String owner) {
        String sql = "DELETE FROM " + quote(config.table()) + " WHERE owner = ?";
        try (Connection connection = open();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, owner);
            statement.executeUpdate();
        } catch (SQLException ex) {
            if (!undefinedTable(ex)) throw wrap("deleteByOwner", ex);
        }
    }

    @Override
    public void closeOwner(String owner, String generation, long tombstoneUntil) {
        try (Connection connection = open()) {
            begin(connection);
            try {
                lockOwner(connection, owner);
                tombstoneOwner(connection, owner, generation, tombstoneUntil, false, 0L);
                connection.commit();
            } catch (SQLException | RuntimeException ex) {
                rollback(connection, ex);
                throw ex;
            }
        } catch (SQLException ex) {
            if (!undefinedTable(ex)) throw wrap("closeOwner", ex);
        }
    }

    @Override
    public void deleteExpiredOwners(long expiresAtInclusive,
                                    long tombstoneUntil,
                                    long purgeTombstonesBefore) {
        for (OwnerGeneration expired : expiredOwners(expiresAtInclusive)) {
            closeExpiredOwner(expired, expiresAtInclusive, tombstoneUntil);
        }
        // Only legacy rows without generations can independently age out.
        deleteLegacyExpiredRows(expiresAtInclusive);
        purgeTombstones(purgeTombstonesBefore);
    }

    @Override
    public void renewOwner(String owner, String generation, long ownerExpiresAt) {
        String sql = "UPDATE " + quote(ownerStateTable())
                + " SET owner_expires_at = GREATEST(owner_expires_at, ?)"
                + " WHERE owner = ? AND generation = ? AND active";
        try (Connection connection = open()) {
            begin(connection);
            try {
                lockOwner(connection, owner);
                try (PreparedStatement statement = connection.prepareStatement(sql)) {
                    statement.setLong(1, ownerExpiresAt);
                    statement.setString(2, requireDbSafeOwner(owner));
                    statement.setString(3, requireGeneration(generation));
                    requireLifecycleUpdate(statement.executeUpdate(), owner);
                }
                connection.commit();
            } catch (SQLException | RuntimeException ex) {
                rollback(connection, ex);
                throw ex;
            }
        } catch (SQLException ex) {
            if (!undefinedTable(ex)) throw wrap("renewOwner", ex);
        }
    }

    @Override
    public int countByOwner(String owner) {
        String sql = "SELECT COUNT(*) FROM " + quote(config.table()) + " WHERE owner = ?";
        try (Connection connection = open();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, owner);
            try (ResultSet rows = statement.executeQuery()) {
                rows.next();
                return rows.getInt(1);
            }
        } catch (SQLException ex) {
            if (undefinedTable(ex)) return 0;
            throw wrap("countByOwner", ex);
        }
    }

    @Override
    public int countLeased(String owner, String generation) {
        String sql = "SELECT COUNT(*) FROM " + quote(config.table())
                + " WHERE owner = ? AND owner_generation = ?";
        try (Connection connection = open()) {
            beginReadSnapshot(connection);
            try {
                requireLiveGeneration(connection, owner, generation);
                int count;
                try (PreparedStatement statement = connection.prepareStatement(sql)) {
                    statement.setString(1, requireDbSafeOwner(owner));
                    statement.setString(2, requireGeneration(generation));
                    try (ResultSet rows = statement.executeQuery()) {
                        rows.next();
                        count = rows.getInt(1);
                    }
                }
                connection.commit();
                return count;
            } catch (SQLException | RuntimeException ex) {
                rollback(connection, ex);
                throw ex;
            }
        } catch (SQLException ex) {
            throw wrap("countLeased", ex);
        }
    }

    @Override
    public Optional<PgvectorTransport.Point> get(String pointId) {
        String sql = "SELECT point_id, entry_id, content, tier, owner, owner_expires_at, embedding FROM "
                + quote(config.table()) + " WHERE point_id = ?";
        try (Connection connection = open();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, pointId);
            try (ResultSet rows = statement.executeQuery()) {
                if (!rows.next()) return Optional.empty();
                return Optional.of(readPoint(rows));
            }
        } catch (SQLException ex) {
            if (undefinedTable(ex)) return Optional.empty();
            throw wrap("get", ex);
        }
    }

    @Override
    public List<PgvectorTransport.ScoredPoint> search(float[] query, int topK, String owner) {
        String sql = "SELECT point_id, entry_id, content, tier, owner, owner_expires_at, embedding,"
                + " 1 - (embedding <=> ?::vector) AS score FROM " + quote(config.table())
                + " WHERE owner = ? ORDER BY embedding <=> ?::vector LIMIT ?";
        String vector = vectorLiteral(query);
        try (Connection connection = open();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, vector);
            statement.setString(2, owner);
            statement.setString(3, vector);
            statement.setInt(4, topK);
            try (ResultSet rows = statement.executeQuery()) {
                List<PgvectorTransport.ScoredPoint> hits = new ArrayList<>();
                while (rows.next()) {
                    hits.add(new PgvectorTransport.ScoredPoint(
                            readPoint(rows), rows.getDouble("score")));
                }
                return List.copyOf(hits);
            }
        } catch (SQLException ex) {
            if (undefinedTable(ex)) return List.of();
            throw wrap("search", ex);
        }
    }

    @Override
    public List<PgvectorTransport.ScoredPoint> searchLeased(float[] query,
                                                            int topK,
                                                            String owner,
                                                            String generation) {
        String sql = "SELECT p.point_id, p.entry_id, p.content, p.tier, p.owner,"
                + " p.owner_expires_at, p.embedding,"
                + " 1 - (p.embedding <=> ?::vector) AS score FROM " + quote(config.table())
                + " p WHERE p.owner = ? AND p.owner_generation = ?"
                + " ORDER BY p.embedding <=> ?::vector LIMIT ?";
        String vector = vectorLiteral(query);
        try (Connection connection = open()) {
            beginReadSnapshot(connection);
            try {
                requireLiveGeneration(connection, owner, generation);
                List<PgvectorTransport.ScoredPoint> hits = new ArrayList<>();
                try (PreparedStatement statement = connection.prepareStatement(sql)) {
                    statement.setString(1, vector);
                    statement.setString(2, requireDbSafeOwner(owner));
                    statement.setString(3, requireGeneration(generation));
                    statement.setString(4, vector);
                    statement.setInt(5, topK);
                    try (ResultSet rows = statement.executeQuery()) {
                        while (rows.next()) {
                            hits.add(new PgvectorTransport.ScoredPoint(
                                    readPoint(rows), rows.getDouble("score")));
                        }
                    }
                }
                connection.commit();
                return List.copyOf(hits);
            } catch (SQLException | RuntimeException ex) {
                rollback(connection, ex);
                throw ex;
            }
        } catch (SQLException ex) {
            throw wrap("searchLeased", ex);
        }
    }

    private void requireLiveGeneration(Connection connection, String owner, String generation)
            throws SQLException {
        String sql = "SELECT 1 FROM " + quote(ownerStateTable())
                + " WHERE owner = ? AND generation = ? AND active";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, requireDbSafeOwner(owner));
            statement.setString(2, requireGeneration(generation));
            try (ResultSet rows = statement.executeQuery()) {
                if (!rows.next()) throw lifecycleClosed(owner);
            }
        }
    }

    private void deleteLegacyExpiredRows(long expiresAtInclusive) {
        String sql = "DELETE FROM " + quote(config.table())
                + " WHERE owner_generation = '' AND owner_expires_at > 0"
                + " AND owner_expires_at <= ?";
        try (Connection connection = open();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, expiresAtInclusive);
            statement.executeUpdate();
        } catch (SQLException ex) {
            if (!undefinedTable(ex)) throw wrap("deleteLegacyExpiredRows", ex);
        }
    }

    private List<OwnerGeneration> expiredOwners(long expiresAtInclusive) {
        String sql = "SELECT owner, generation FROM " + quote(ownerStateTable())
                + " WHERE active AND owner_expires_at <= ?";
        try (Connection connection = open();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, expiresAtInclusive);
            try (var rows = statement.executeQuery()) {
                List<OwnerGeneration> owners = new ArrayList<>();
                while (rows.next()) {
                    owners.add(new OwnerGeneration(rows.getString("owner"), rows.getString("generation")));
                }
                return List.copyOf(owners);
            }
        } catch (SQLException ex) {
            if (undefinedTable(ex)) return List.of();
            throw wrap("findExpiredOwners", ex);
        }
    }

    private void closeExpiredOwner(OwnerGeneration expired,
                                   long expiresAtInclusive,
                                   long tombstoneUntil) {
        try (Connection connection = open()) {
            begin(connection);
            try {
                lockOwner(connection, expired.owner());
                tombstoneOwner(connection, expired.owner(), expired.generation(),
                        tombstoneUntil, true, expiresAtInclusive);
                connection.commit();
            } catch (SQLException | RuntimeException ex) {
                rollback(connection, ex);
                throw ex;
            }
        } catch (SQLException ex) {
            if (!undefinedTable(ex)) throw wrap("closeExpiredOwner", ex);
        }
    }

    private void tombstoneOwner(Connection connection,
                                String owner,
                                String generation,
                                long tombstoneUntil,
                                boolean requireExpired,
                                long expiresAtInclusive) throws SQLException {
        String stateTable = quote(ownerStateTable());
        String update = "UPDATE " + stateTable
                + " SET active = FALSE,"
                + " tombstone_until = GREATEST(tombstone_until, ?)"
                + " WHERE owner = ? AND generation = ?"
                + (requireExpired ? " AND active AND owner_expires_at <= ?" : "");
        int changed;
        try (PreparedStatement statement = connection.prepareStatement(update)) {
            statement.setLong(1, tombstoneUntil);
            statement.setString(2, requireDbSafeOwner(owner));
            statement.setString(3, requireGeneration(generation));
            if (requireExpired) statement.setLong(4, expiresAtInclusive);
            changed = statement.executeUpdate();
        }
        if (changed == 0) {
            if (requireExpired) return;
            throw lifecycleClosed(owner);
        }
        String delete = "DELETE FROM " + quote(config.table())
                + " WHERE owner = ? AND owner_generation = ?";
        try (PreparedStatement statement = connection.prepareStatement(delete)) {
            statement.setString(1, requireDbSafeOwner(owner));
            statement.setString(2, requireGeneration(generation));
            statement.executeUpdate();
        }
    }

    private void purgeTombstones(long purgeTombstonesBefore) {
        String sql = "DELETE FROM " + quote(ownerStateTable())
                + " WHERE NOT active AND tombstone_until <= ?";
        try (Connection connection = open();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, purgeTombstonesBefore);
            statement.executeUpdate();
        } catch (SQLException ex) {
            if (!undefinedTable(ex)) throw wrap("purgeOwnerTombstones", ex);
        }
    }

    private static void begin(Connection connection) throws SQLException {
        connection.setAutoCommit(false);
    }

    private static void beginReadSnapshot(Connection connection) throws SQLException {
        connection.setReadOnly(true);
        connection.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
        connection.setAutoCommit(false);
    }

    private static void rollback(Connection connection, Throwable failure) {
        try {
            connection.rollback();
        } catch (SQLException rollbackFailure) {
            failure.addSuppressed(rollbackFailure);
        }
    }

    private static void lockOwner(Connection connection, String owner) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT pg_advisory_xact_lock(hashtextextended(?, 0))")) {
            statement.setString(1, requireDbSafeOwner(owner));
            statement.executeQuery();
        }
    }

    private static void requireLifecycleUpdate(int changed, String owner) {
        if (changed == 0) throw lifecycleClosed(owner);
    }

    private static PgvectorLifecycleClosedException lifecycleClosed(String owner) {
        return new PgvectorLifecycleClosedException(
                "pgvector lifecycle owner is closed: " + VectorScopeFingerprint.namespace(owner));
    }

    private static String requireGeneration(String generation) {
        String normalized = Objects.requireNonNull(generation, "generation").strip();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("generation must not be blank");
        }
        return normalized;
    }

    static String ownerStateTable(String table) {
        return indexName(table, "owners");
    }

    String ownerStateTable() {
        return ownerStateTable(config.table());
    }

    private Connection open() throws SQLException {
        loadDriver();
        Properties properties = new Properties();
        if (!config.user().isBlank()) {
            properties.setProperty("user", config.user());
        }
        if (!config.password().isBlank()) {
            properties.setProperty("password", config.password());
        }
        properties.setProperty("connectTimeout", "5");
        properties.setProperty("socketTimeout", "15");
        properties.setProperty("cancelSignalTimeout", "5");
        return DriverManager.getConnection(config.jdbcUrl(), properties);
    }

    static void rejectTimeoutOverrides(String jdbcUrl) {
        int query = jdbcUrl.indexOf('?');
        if (query < 0) return;
        String options = jdbcUrl.substring(query + 1);
        for (String pair : options.split("[&;]")) {
            String key = pair.split("=", 2)[0];
            String normalized = URLDecoder.decode(key, StandardCharsets.UTF_8)
                    .toLowerCase(Locale.ROOT);
            if (BOUNDED_TIMEOUT_KEYS.contains(normalized)) {
                throw new IllegalArgumentException(
                        "jdbcUrl must not override bounded timeout " + key);
            }
        }
    }

    private void validateDimension(Connection connection, int expected) throws SQLException {
        String sql = "SELECT format_type(a.atttypid, a.atttypmod) AS vector_type"
                + " FROM pg_attribute a WHERE a.attrelid = ?::regclass"
                + " AND a.attname = 'embedding' AND NOT a.attisdropped";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, config.table());
            try (ResultSet rows = statement.executeQuery()) {
                if (!rows.next()) {
                    throw new SQLException("pgvector embedding column is missing", "42804");
                }
                int actual = vectorDimension(rows.getString("vector_type"));
                if (actual != expected) {
                    throw new SQLException("pgvector dimension mismatch: expected " + expected
                            + " but found " + actual, "22000");
                }
            }
        }
    }

    static int vectorDimension(String type) {
        String normalized = Objects.requireNonNull(type, "type").strip();
        if (normalized.startsWith("vector(") && normalized.endsWith(")")) {
            return Integer.parseInt(normalized.substring(
                    "vector(".length(), normalized.length() - 1));
        }
        throw new IllegalArgumentException("not a dimensioned pgvector type: " + normalized);
    }

    private static void loadDriver() {
        try {
            Class.forName(DRIVER);
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException(
                    "PostgreSQL JDBC driver is not on the classpath; add org.postgresql:postgresql",
                    ex);
        }
    }

    static void bindPoint(PreparedStatement statement,
                          PgvectorTransport.Point point) throws SQLException {
        statement.setString(1, point.pointId());
        statement.setString(2, point.entryId());
        statement.setString(3, point.content());
        statement.setString(4, point.tier());
        statement.setString(5, requireDbSafeOwner(point.owner()));
        statement.setString(6, vectorLiteral(point.vector()));
    }

    static void bindLeasedPoint(PreparedStatement statement,
                                PgvectorTransport.Point point,
                                String generation,
                                long ownerExpiresAt) throws SQLException {
        statement.setString(1, point.pointId());
        statement.setString(2, point.entryId());
        statement.setString(3, point.content());
        statement.setString(4, point.tier());
        statement.setString(5, requireDbSafeOwner(point.owner()));
        statement.setString(6, requireGeneration(generation));
        statement.setLong(7, ownerExpiresAt);
        statement.setString(8, vectorLiteral(point.vector()));
    }

    static String indexName(String table) {
        return indexName(table, "embedding");
    }

    static String indexName(String table, String purpose) {
        return "zalsavan_vec_"
                + VectorScopeFingerprint.namespace("pgvector-index\u0000"
                        + Objects.requireNonNull(purpose, "purpose")
                        + "\u0000" + Objects.requireNonNull(table, "table"));
    }

    static String requireDbSafeOwner(String owner) {
        String candidate = Objects.requireNonNull(owner, "owner");
        if (candidate.indexOf('\u0000') >= 0) {
            throw new IllegalArgumentException("pgvector owner must not contain NUL");
        }
        return candidate;
    }

    private static PgvectorTransport.Point readPoint(ResultSet rows) throws SQLException {
        return new PgvectorTransport.Point(
                rows.getString("point_id"),
                rows.getString("entry_id"),
                rows.getString("content"),
                rows.getString("tier"),
                rows.getString("owner"),
                parseVector(rows.getString("embedding")));
    }

    static String vectorLiteral(float[] vector) {
        StringBuilder builder = new StringBuilder(vector.length * 8);
        builder.append('[');
        for (int index = 0; index < vector.length; index++) {
            if (index > 0) builder.append(',');
            builder.append(vector[index]);
        }
        return builder.append(']').toString();
    }

    static float[] parseVector(String literal) {
        String trimmed = literal.strip();
        trimmed = trimmed.startsWith("[") ? trimmed.substring(1) : trimmed;
        trimmed = trimmed.endsWith("]") ? trimmed.substring(0, trimmed.length() - 1) : trimmed;
        if (trimmed.isBlank()) return new float[0];
        String[] tokens = trimmed.split(",");
        float[] vector = new float[tokens.length];
        for (int index = 0; index < tokens.length; index++) {
            vector[index] = Float.parseFloat(tokens[index].strip());
        }
        return vector;
    }

    /** SQL identifiers cannot be parameterized, so they must be conservative. */
    static String quote(String identifier) {
        if (!identifier.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new IllegalArgumentException("invalid pgvector table name: " + identifier);
        }
        return "\"" + identifier.toLowerCase(Locale.ROOT) + "\"";
    }

    private static boolean undefinedTable(SQLException ex) {
        return "42P01".equals(ex.getSQLState());
    }

    private static PgvectorRequestException wrap(String op, SQLException ex) {
        return new PgvectorRequestException(
                "pgvector " + op + " failed: " + ex.getMessage(), ex.getSQLState(), ex);
    }

    private record OwnerGeneration(String owner, String generation) {}
}
