/*
 * Turns DATABASE knowledge sources into loaded documents by running one validated read-only query
 * over JDBC. load is a full refresh with no cursor. refresh validates options and the statement,
 * picks a bound data source or the jdbcUrl, reads rows inside rolled-back read-only transactions,
 * and turns each row into a document. For watermarked sources it also reads the set of ids still
 * present and advances a timestamp cursor. Each document's row metadata is parked in an identity
 * map by refresh and handed out once by metadata, so metadata must be called afterwards with the
 * same document instance.
 */
package com.zalsavan.intelligence.rag.jdbc;

import com.zalsavan.annotations.Knowledge;
import com.zalsavan.cancellation.CancellationException;
import com.zalsavan.config.EnvLoader;
import com.zalsavan.intelligence.rag.binding.RefreshableSourceLoader;
import com.zalsavan.intelligence.rag.binding.SourceLoader;
import com.zalsavan.rag.KnowledgeSourceConfig;
import com.zalsavan.rag.RetrievalException;

import java.nio.channels.ClosedByInterruptException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The built-in {@link RefreshableSourceLoader} for {@code type = DATABASE} sources —
 * JDBC queries against a data source bound with {@link JdbcConnections} or, when
 * none is bound, against the {@code jdbcUrl} option.
 *
 * <p><b>The query.</b> {@code query} must be one {@code SELECT} or {@code WITH}
 * statement; a trailing {@code ;} is dropped, any other {@code ;} and any
 * {@code ${} are rejected. It runs in a read-only transaction that is rolled
 * back afterwards, and the connection's read-only and auto-commit settings are
 * restored.
 *
 * <p><b>Rows.</b> Each row becomes one document whose id is the source name,
 * {@code #}, and the value of the {@code idColumn} column; its text is the
 * {@code contentColumn} column. The id must be non-blank and unique within the
 * result. Every other non-{@code NULL} column becomes metadata under its label;
 * the {@code titleColumn} column is stored as {@code title}. Column labels are
 * matched case-insensitively and must be unique. A column that would overwrite
 * a reserved metadata key or {@code title} is rejected.
 *
 * <p><b>Watermark.</b> With {@code updatedAtColumn} set, the first read returns
 * every row and the greatest timestamp read becomes the cursor; later reads
 * return only rows whose column is {@code >=} the cursor, and additionally read
 * every id the query still returns, so removed rows can be told apart. A
 * {@code NULL} or non-timestamp value fails the read.
 *
 * <p><b>Limits.</b> A query returning more than {@code maxRows} rows fails the
 * read. {@code passwordEnv} names an environment variable holding the database
 * password. A bound data source makes {@code jdbcUrl}, {@code user}, and
 * {@code passwordEnv} ignored, with a warning naming each one that was set.
 */
public final class JdbcSourceLoader implements RefreshableSourceLoader {

    private static final Logger logger = LoggerFactory.getLogger(JdbcSourceLoader.class);

    /** Engine-owned metadata keys a result column may never shadow. */
    private static final Set<String> RESERVED = Set.of(
            "zalsavan.source.name", "hierarchySource", "temporalSource",
            "hierarchyParentId", "temporalTimestamp");

    /** Trailer for row failures of a full read, whose row numbers follow the query's order. */
    private static final String LOCATE = "; add ORDER BY to the query to locate it";

    /** A row has no stable position inside a derived table, so its number is only a count. */
    private static final String WRAPPED_ROWS =
            "; the number counts rows of the query read as a derived table, whose order the database need not keep";

    /** Trailer for row failures of an incremental read, which sees only changed rows. */
    private static final String CHANGED_ROWS =
            "; the number counts only the rows changed since the last read";

    /** The statement's shape: one SELECT, or one WITH ... SELECT (the query is stripped). */
    private static final Pattern READ_STATEMENT = Pattern.compile("(?is)(select|with)[\\s(].*");

    // Loaded document -> its row metadata, keyed by identity; metadata(...) removes the entry.
    private final Map<SourceLoader.LoadedDocument, Map<String, String>> pending =
            Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * Claims DATABASE sources.
     */
    @Override
    public Knowledge.Type handles() {
        return Knowledge.Type.DATABASE;
    }

    @Override
    public boolean fallback() {
        return true;
    }

    @Override
    public Set<String> optionKeys() {
        return JdbcSourceOptions.KEYS;
    }

    /**
     * A null cursor makes refresh take the full-read branch; the returned watermark is dropped
     * here.
     */
    @Override
    public List<SourceLoader.LoadedDocument> load(KnowledgeSourceConfig source) {
        return refresh(source, null).documents();
    }

    @Override
    public Refreshed refresh(KnowledgeSourceConfig source, String cursor) {
        // Guards against misrouted sources before any option or statement parsing.
        if (source.type() != Knowledge.Type.DATABASE) {
            throw JdbcSourceOptions.invalid(source, "the JDBC loader reads only DATABASE sources");
        }
        // Options and the statement are validated before a connection is opened, so configuration
        // errors fail without touching the database.
        final JdbcSourceOptions options = JdbcSourceOptions.of(source);
        final String query = readStatement(source);
        // A source with an empty connection always gets an empty Optional here and must rely on
        // jdbcUrl.
        final Optional<DataSource> bound = JdbcConnections.find(source.connection());
        if (bound.isEmpty() && options.jdbcUrl().isEmpty()) {
            throw JdbcSourceOptions.invalid(source, source.connection().isEmpty()
                    ? "set connection to a bound data source name, or the jdbcUrl option"
                    : "no data source is bound to connection '" + source.connection()
                            + "' and the jdbcUrl option is not set");
        }
        // The warning runs only when a bound data source overrides the URL-based options.
        if (bound.isPresent()) {
            warnIgnored(source, options);
        }

        // Without updatedAtColumn, since is always null and every read is full, whatever the
        // cursor says.
        final boolean watermarked = !options.updatedAtColumn().isEmpty();
        final Instant since = watermarked ? since(cursor) : null;
        List<Row> rows;
        Set<String> ids = null;
        // The id query puts the id in column 1 and the timestamp in column 2; ids() reads them by
        // position, so that column order must stay.
        final String idsStatement = "SELECT q." + options.idColumn()
                + ", q." + options.updatedAtColumn() + " FROM (" + query + ") q";
        // try-with-resources closes the connection in every case, for a pooled bound source as
        // well as a DriverManager connection.
        try (Connection connection = open(source, options, bound)) {
            // A null since means one of three cases: no watermark column, a missing cursor, or a
            // cursor that could not be parsed.
            if (since == null) {
                // Only watermarked reads use a PreparedStatement; a plain full read goes through
                // Statement.executeQuery.
                rows = read(options, connection, query, watermarked, null,
                        result -> rows(source, options, result, LOCATE));
                if (watermarked) {
                    // Validates the ids and timestamps as the derived table returns them;
                    // a full read needs no id set of its own.
                    read(options, connection, idsStatement, true, null,
                            result -> ids(source, options, result));
                }
            } else {
                // An incremental read first collects every id the query still returns,
                // then reads only the rows changed since the watermark.
                ids = read(options, connection, idsStatement, true, null,
                        result -> ids(source, options, result));
                // The cursor is bound as the single ? parameter inside read(). With >=, a row
                // stamped exactly at the cursor instant is returned again on the next read.
                rows = read(options, connection, "SELECT * FROM (" + query + ") q"
                                + " WHERE q." + options.updatedAtColumn() + " >= ?", true,
                        Timestamp.from(since),
                        result -> rows(source, options, result, CHANGED_ROWS));
            }
        } catch (SQLException failure) {
            // Interruption is checked first so a cancelled read is not reported as a loading
            // failure, and the interrupt flag is set again for callers.
            if (interrupted(failure)) {
                Thread.currentThread().interrupt();
                throw new CancellationException("DATABASE knowledge source '" + source.name()
                        + "' was not read: the thread was interrupted");
            }
            // The timeout suffix is chosen from the original exception. The cause attached is the
            // sanitized copy, so driver-written text never reaches the caller.
            throw new RetrievalException(RetrievalException.Reason.SOURCE_LOADING,
                    "DATABASE knowledge source '" + source.name() + "' could not be read"
                            + (failure instanceof SQLTimeoutException
                                    ? ": the query ran past its " + options.timeoutSeconds() + "s timeout" : ""),
                    withoutDriverText(failure));
        } catch (RetrievalException | CancellationException pass) {
            // Failures raised by the row readers themselves propagate unchanged.
            throw pass;
        } catch (RuntimeException driver) {
            // Unchecked driver failures get the same interruption check as SQLException.
            if (interrupted(driver)) {
                Thread.currentThread().interrupt();
                throw new CancellationException("DATABASE knowledge source '" + source.name()
                        + "' was not read: the thread was interrupted");
            }
            // A driver can still throw outside checked SQLException; keep its concrete
            // class in the message, but not the driver-authored text.
            throw new RetrievalException(RetrievalException.Reason.SOURCE_LOADING,
                    "DATABASE knowledge source '" + source.name() + "' could not be read ("
                            + driver.getClass().getName() + ")");
        }
        // The document id always uses the source name; the origin may use the connection name
        // instead.
        final List<SourceLoader.LoadedDocument> documents = new ArrayList<>(rows.size());
        for (final Row row : rows) {
            final SourceLoader.LoadedDocument document = new SourceLoader.LoadedDocument(
                    source.name() + "#" + row.id(), row.content(), origin(source, row.id()));
            // The identity map keeps metadata apart even for two documents that compare equal.
            pending.put(document, row.metadata());
            documents.add(document);
        }
        // The watermark advances only after the whole result passed validation: an
        // aborted read never moves it. It is the greatest timestamp seen, never
        // wall-clock now.
        Instant latest = since;
        // Starting from since means the cursor never moves backwards. For example, since 10:00
        // with rows at 10:00 and 11:30 gives 11:30. A read with no rows keeps 10:00.
        for (final Row row : rows) {
            if (row.updatedAt() != null && (latest == null || row.updatedAt().isAfter(latest))) {
                latest = row.updatedAt();
            }
        }
        // Instant.toString writes ISO-8601, which since() reads back with Instant.parse.
        final String watermark = latest == null ? null : latest.toString();
        // ids is set only on the incremental path. A watermarked full read also runs the id query,
        // but that result is discarded.
        if (ids == null) {
            return Refreshed.full(documents, watermark);
        }
        // Every document id the query still returns, changed or not.
        final Set<String> current = new HashSet<>();
        // Unchanged rows come from the id query; changed rows are added from the documents as
        // well.
        ids.forEach(rowId -> current.add(source.name() + "#" + rowId));
        documents.forEach(document -> current.add(document.id()));
        return Refreshed.changes(documents, current, watermark);
    }

    /** Parses the cursor as an instant; a missing or unreadable cursor starts a full read. */
    private static Instant since(String cursor) {
        // A first read with no cursor.
        if (cursor == null) {
            return null;
        }
        try {
            return Instant.parse(cursor);
        } catch (final DateTimeParseException unreadable) {
            // Treated as a cold start rather than refusing to load.
            return null;
        }
    }

    @Override
    public Map<String, String> metadata(KnowledgeSourceConfig source, SourceLoader.LoadedDocument document) {
        // Removed, not read: the entry must not outlive its document. An unknown
        // document gets empty metadata.
        final Map<String, String> metadata = pending.remove(document);
        return metadata == null ? Map.of() : metadata;
    }

    /** True when the thread is interrupted or an interruption appears among the first causes. */
    private static boolean interrupted(final Exception failure) {
        // An interrupt flag already set short-circuits the loop. Otherwise the chain is walked for
        // at most 33 throwables (depth 0 to 32), which also ends cyclic cause chains.
        boolean interrupted = Thread.currentThread().isInterrupted();
        int depth = 0;
        for (Throwable cause = failure; !interrupted && cause != null && depth <= 32;
                cause = cause.getCause(), depth++) {
            interrupted = cause instanceof InterruptedException
                    || cause instanceof ClosedByInterruptException;
        }
        return interrupted;
    }

    /** Reads the whole result set inside a read-only transaction that is rolled back afterwards. */
    private static <T> T read(final JdbcSourceOptions options, final Connection connection,
            final String query, final boolean prepared, final Timestamp since,
            final Results<T> reader) throws SQLException {
        // The original settings are captured before they are changed so restore() can put them
        // back.
        final boolean readOnly = connection.isReadOnly();
        final boolean autoCommit = connection.getAutoCommit();
        try {
            // Read-only on the connection itself, so a mutating WITH statement fails there too.
            // One row past maxRows is fetched, so exceeding the limit can be detected.
            connection.setReadOnly(true);
            // Turning auto-commit off opens a transaction that restore() rolls back.
            connection.setAutoCommit(false);
            try (final Statement statement = prepared
                    ? connection.prepareStatement(query) : connection.createStatement()) {
                statement.setQueryTimeout(options.timeoutSeconds());
                // For example, maxRows 1000 lets the driver return up to 1001 rows, and the 1001st
                // makes rows() or ids() fail.
                statement.setMaxRows(options.maxRows() + 1);
                // The fetch size never exceeds what setMaxRows allows.
                statement.setFetchSize(Math.min(options.fetchSize(), options.maxRows() + 1));
                // since is passed only together with prepared = true, so the cast holds.
                if (since != null) {
                    ((PreparedStatement) statement).setTimestamp(1, since);
                }
                // The reader consumes the whole result inside this block, so the result set and
                // statement are closed before restore runs.
                try (final ResultSet result = prepared
                        ? ((PreparedStatement) statement).executeQuery() : statement.executeQuery(query)) {
                    return reader.read(result);
                }
            }
        } finally {
            // Return the connection in the state the loader found it; the rollback ends
            // the read-only transaction.
            restore(connection, readOnly, autoCommit);
        }
    }

    @FunctionalInterface
    private interface Results<T> {
        /**
         * Lets row readers throw SQLException, which refresh then wraps.
         */
        T read(ResultSet result) throws SQLException;
    }

    /** Reads and validates the query's rows. */
    private static List<Row> rows(final KnowledgeSourceConfig source, final JdbcSourceOptions options,
            final ResultSet result, final String locate) throws SQLException {
        // Column metadata is checked before the first row, so a misconfigured query fails even
        // when it returns no rows.
        final ResultSetMetaData meta = result.getMetaData();
        final int columns = meta.getColumnCount();
        // Labels are matched case-insensitively; a repeated label is rejected rather
        // than resolved by position.
        final Map<String, Integer> byName = new LinkedHashMap<>();
        for (int column = 1; column <= columns; column++) {
            final String label = meta.getColumnLabel(column);
            // A query returning "ID" and "id" is rejected, since both lowercase to the same key.
            if (byName.put(label.toLowerCase(Locale.ROOT), column) != null) {
                throw JdbcSourceOptions.invalid(source, "the query returns column '" + label
                        + "' twice; give each column its own alias");
            }
        }
        // Both required lookups throw when the column is absent; column positions are 1-based.
        final int id = required(source, byName, options.idColumn(), JdbcSourceOptions.ID_COLUMN);
        final int content = required(source, byName, options.contentColumn(), JdbcSourceOptions.CONTENT_COLUMN);
        // A title column is optional unless titleColumn was set explicitly.
        final Integer titleColumn = byName.get(options.titleColumn().toLowerCase(Locale.ROOT));
        if (titleColumn == null && options.titleSet()) {
            throw JdbcSourceOptions.invalid(source, "the query returns no column '"
                    + options.titleColumn() + "' for option titleColumn");
        }
        // The Integer-to-int comparisons unbox, so this compares column positions, not references.
        if (titleColumn != null && (titleColumn == id || titleColumn == content)) {
            throw JdbcSourceOptions.invalid(source, "column '" + meta.getColumnLabel(titleColumn)
                    + "' cannot be both the title and the id or content");
        }
        // This happens when idColumn and contentColumn name the same column, case-insensitively.
        if (id == content) {
            throw JdbcSourceOptions.invalid(source, "column '" + meta.getColumnLabel(id)
                    + "' cannot be both the id and the content");
        }
        // The timestamp column must exist whenever a watermark is configured.
        final Integer updatedAt = options.updatedAtColumn().isEmpty() ? null
                : required(source, byName, options.updatedAtColumn(), JdbcSourceOptions.UPDATED_AT_COLUMN);

        // A metadata column may not carry a reserved key, nor `title` unless it is the
        // title column itself.
        for (int column = 1; column <= columns; column++) {
            final String label = meta.getColumnLabel(column);
            if (column != id && column != content
                    && (titleColumn == null || column != titleColumn)
                    && (RESERVED.contains(label) || "title".equals(label))) {
                throw JdbcSourceOptions.invalid(source, "column '" + label
                        + "' would overwrite metadata ZalsaVan sets; alias it to another name");
            }
        }

        final List<Row> rows = new ArrayList<>();
        final Map<String, Integer> seen = new HashMap<>();
        while (result.next()) {
            // The check runs before the row is added, so exactly maxRows rows pass and row
            // maxRows+1 fails.
            if (rows.size() == options.maxRows()) {
                throw JdbcSourceOptions.invalid(source, "the query returns more than maxRows = "
                        + options.maxRows() + " rows; narrow the query or raise maxRows");
            }
            // Row numbers are 1-based counts of rows read so far and appear in error messages.
            final int row = rows.size() + 1;
            // The id is checked first, then the content.
            final String rowId = result.getString(id);
            if (rowId == null || rowId.isBlank()) {
                throw JdbcSourceOptions.invalid(source, "row " + row + " has "
                        + (rowId == null ? "a NULL" : "a blank") + " id" + locate);
            }
            final String rowContent = result.getString(content);
            if (rowContent == null) {
                throw JdbcSourceOptions.invalid(source, "row " + row + " has a NULL content" + locate);
            }
            // Not Map.put: the earlier row's number is kept for the message.
            final Integer earlier = seen.putIfAbsent(rowId, row);
            if (earlier != null) {
                throw JdbcSourceOptions.invalid(source, "row " + row + " repeats the id of row " + earlier + locate);
            }
            // The timestamp is required only when a watermark is configured; stamp rejects NULL.
            final Instant changed = updatedAt == null ? null
                    : stamp(source, options, result, updatedAt, row, locate).toInstant();

            // Every column except id and content becomes metadata, including the timestamp column,
            // as text from getString.
            final Map<String, String> metadata = new LinkedHashMap<>();
            for (int column = 1; column <= columns; column++) {
                if (column == id || column == content) {
                    continue;
                }
                final String value = result.getString(column);
                if (value == null) { // a NULL value is omitted
                    continue;
                }
                // The title column is stored as `title`; every other column under its own label.
                metadata.put(titleColumn != null && column == titleColumn ? "title" : meta.getColumnLabel(column), value);
            }
            // The map is stored as an immutable copy, which metadata() later returns as-is.
            rows.add(new Row(rowId, rowContent, Map.copyOf(metadata), changed));
        }
        return rows;
    }

    /** Reads every id the query returns, validating each row's id and timestamp. */
    private static Set<String> ids(final KnowledgeSourceConfig source, final JdbcSourceOptions options,
            final ResultSet result) throws SQLException {
        // Uses the same maxRows limit and id rules as rows(), but reads columns 1 and 2 of the id
        // query by position.
        final Map<String, Integer> seen = new HashMap<>();
        while (result.next()) {
            if (seen.size() == options.maxRows()) {
                throw JdbcSourceOptions.invalid(source, "the query returns more than maxRows = "
                        + options.maxRows() + " rows; narrow the query or raise maxRows");
            }
            final int row = seen.size() + 1;
            final String id = result.getString(1);
            if (id == null || id.isBlank()) {
                throw JdbcSourceOptions.invalid(source, "row " + row + " has "
                        + (id == null ? "a NULL" : "a blank") + " id" + WRAPPED_ROWS);
            }
            final Integer earlier = seen.putIfAbsent(id, row);
            if (earlier != null) {
                throw JdbcSourceOptions.invalid(source,
                        "row " + row + " repeats the id of row " + earlier + WRAPPED_ROWS);
            }
            // The timestamp is validated but not kept; only the id set is returned.
            stamp(source, options, result, 2, row, WRAPPED_ROWS);
        }
        // Returns the key set of seen, backed by that local map.
        return seen.keySet();
    }

    /** Reads a row's timestamp, turning a missing or non-timestamp value into a source error. */
    private static Timestamp stamp(final KnowledgeSourceConfig source, final JdbcSourceOptions options,
            final ResultSet result, final int column, final int row, final String locate) throws SQLException {
        final Timestamp stamp;
        try {
            // getTimestamp may convert the value or throw when it cannot.
            stamp = result.getTimestamp(column);
        } catch (final SQLException unreadable) {
            // Only a data conversion failure becomes the row error; other failures propagate.
            if (!(unreadable instanceof SQLDataException)
                    && (unreadable.getSQLState() == null || !unreadable.getSQLState().startsWith("22"))) {
                throw unreadable;
            }
            throw JdbcSourceOptions.invalid(source, "row " + row
                    + " has an " + options.updatedAtColumn() + " that is not a timestamp" + locate);
        }
        if (stamp == null) {
            // Fail loudly: a document that silently lived below the watermark
            // forever is exactly the bug the column exists to avoid.
            throw JdbcSourceOptions.invalid(source, "row " + row + " has a NULL "
                    + options.updatedAtColumn() + locate);
        }
        return stamp;
    }

    private static int required(final KnowledgeSourceConfig source, final Map<String, Integer> byName,
            final String column, final String option) {
        // Option names are lowercased to match the lowercased labels in byName.
        final Integer found = byName.get(column.toLowerCase(Locale.ROOT));
        if (found == null) {
            throw JdbcSourceOptions.invalid(source, "the query returns no column '" + column
                    + "'; alias one as " + column + " or name it in option " + option);
        }
        return found;
    }

    /**
     * Syntactic containment only: the statement must begin with {@code SELECT} or
     * {@code WITH} and carry no second statement. This does not prove the statement
     * read-only; the read-only connection setting applied during the read does the rest.
     */
    private static String readStatement(final KnowledgeSourceConfig source) {
        // For example, "SELECT 1;" becomes "SELECT 1", while "SELECT 1; DELETE ..." is rejected. A
        // ; inside a string literal is rejected too.
        String text = source.query().strip();
        if (text.endsWith(";")) {
            // The terminator that closes a query is the common form, not smuggling.
            text = text.substring(0, text.length() - 1).strip();
        }
        if (text.isEmpty()) {
            throw JdbcSourceOptions.invalid(source, "query is empty");
        }
        if (text.contains("${")) {
            throw JdbcSourceOptions.invalid(source, "query contains ${; it takes no placeholders");
        }
        if (text.indexOf(';') >= 0) {
            throw JdbcSourceOptions.invalid(source, "query must be one statement; it contains ;");
        }
        // The (?is) flags make the keyword case-insensitive and let the match span several lines.
        // The keyword must be followed by whitespace or "(", so "selectx" fails.
        if (!READ_STATEMENT.matcher(text).matches()) {
            throw JdbcSourceOptions.invalid(source, "query must be a SELECT or WITH statement");
        }
        return text;
    }

    private static void warnIgnored(final KnowledgeSourceConfig source, final JdbcSourceOptions options) {
        // Only options that were actually set are named in the warning.
        final List<String> ignored = new ArrayList<>();
        if (!options.jdbcUrl().isEmpty()) {
            ignored.add(JdbcSourceOptions.JDBC_URL);
        }
        if (!options.user().isEmpty()) {
            ignored.add(JdbcSourceOptions.USER);
        }
        if (!options.passwordEnv().isEmpty()) {
            ignored.add(JdbcSourceOptions.PASSWORD_ENV);
        }
        if (!ignored.isEmpty()) {
            logger.warn("DATABASE knowledge source '{}': a data source is bound to connection '{}', "
                    + "so options {} are ignored", source.name(), source.connection(), ignored);
        }
    }

    private static Connection open(final KnowledgeSourceConfig source, final JdbcSourceOptions options,
            final Optional<DataSource> bound) throws SQLException {
        // Resolved per call: a bound data source wins; otherwise the URL, user and
        // password from the environment are read now.
        final String password = bound.isPresent() ? null : password(source, options);
        return bound.isPresent()
                ? bound.get().getConnection()
                : DriverManager.getConnection(options.jdbcUrl(), credentials(options, password));
    }

    /**
     * Preserves the JDBC class, SQLState, vendor code, and stack while keeping the driver's
     * message out of the returned exception. A driver subclass is replaced by its nearest
     * {@code java.sql} type, falling back to {@link SQLException}.
     */
    private static SQLException withoutDriverText(final SQLException failure) {
        // The message carries the driver's class name, SQLState and vendor code, for example "…,
        // SQLState 08001, vendor code 0".
        final String message = failure.getClass().getName()
                + ", SQLState " + (failure.getSQLState() == null ? "none" : failure.getSQLState())
                + ", vendor code " + failure.getErrorCode();
        SQLException safe = null;
        // A driver class that extends SQLTimeoutException is rebuilt as SQLTimeoutException
        // through its (String, String, int) constructor. The loop stops before SQLException, which
        // the fallback below covers.
        for (Class<?> kind = failure.getClass(); safe == null && kind != SQLException.class;
                kind = kind.getSuperclass()) {
            if (!"java.sql".equals(kind.getPackageName())) {
                continue;
            }
            try {
                safe = (SQLException) kind.getConstructor(String.class, String.class, int.class)
                        .newInstance(message, failure.getSQLState(), failure.getErrorCode());
            } catch (final ReflectiveOperationException ignored) {
                // Keep walking up the hierarchy.
            }
        }
        if (safe == null) {
            safe = new SQLException(message, failure.getSQLState(), failure.getErrorCode());
        }
        // Only the stack trace is copied; no cause is attached, so chained driver messages are
        // left out as well.
        safe.setStackTrace(failure.getStackTrace());
        return safe;
    }

    /**
     * An empty passwordEnv means no password property is sent.
     */
    private static String password(final KnowledgeSourceConfig source, final JdbcSourceOptions options) {
        if (options.passwordEnv().isEmpty()) {
            return null;
        }
        final String value = EnvLoader.get(options.passwordEnv());
        // Set but empty counts as not set.
        if (value == null || value.isEmpty()) {
            // Naming it is configuration; its value is a secret: the variable's
            // name may appear in the error, its contents never.
            throw JdbcSourceOptions.invalid(source, "environment variable '" + options.passwordEnv()
                    + "' named by passwordEnv is not set");
        }
        return value;
    }

    /**
     * Each property is added only when present, so the driver sees only what was configured.
     */
    private static Properties credentials(final JdbcSourceOptions options, final String password) {
        final Properties credentials = new Properties();
        if (!options.user().isEmpty()) {
            credentials.setProperty("user", options.user());
        }
        if (password != null) {
            credentials.setProperty("password", password);
        }
        return credentials;
    }

    /** The row origin names the connection, or the source when it has none. */
    private static String origin(final KnowledgeSourceConfig source, final String id) {
        // For example, connection "warehouse" and id 42 give "warehouse#42"; with no connection,
        // the source name is used instead.
        return (source.connection().isEmpty() ? source.name() : source.connection()) + "#" + id;
    }

    private static void restore(final Connection connection, final boolean readOnly, final boolean autoCommit) {
        // Best-effort: a valid document set must not be thrown away because the
        // connection could not be restored.
        try {
            // Rolling back first matters because, under JDBC, changing auto-commit during a
            // transaction commits it; the rollback ensures nothing from the read is committed.
            connection.rollback();
        } catch (final SQLException ignored) {
            // Best-effort, see above.
        }
        try {
            connection.setAutoCommit(autoCommit);
        } catch (final SQLException ignored) {
            // Best-effort, see above.
        }
        try {
            connection.setReadOnly(readOnly);
        } catch (final SQLException ignored) {
            // See above.
        }
    }

    /**
     * updatedAt is null when no watermark column is configured.
     */
    private record Row(String id, String content, Map<String, String> metadata, Instant updatedAt) { }
}
