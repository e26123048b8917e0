/*
 * Turns the free-form option map of a database knowledge source into one checked record, failing
 * early with a CONFIGURATION RetrievalException built by invalid. of first rejects unknown keys,
 * then vets the connection URL, looking for credentials in both the raw and the fully
 * percent-decoded text, and then reads the columns, timeout and counts. Each helper returns a
 * default when its key is absent but rejects a key that is present with a blank or malformed
 * value. The record stores the title column already defaulted to "title", and titleSet keeps
 * whether the caller named one; timeoutSeconds gives the timeout as rounded-up whole seconds.
 */
package com.zalsavan.intelligence.rag.jdbc;

import com.zalsavan.rag.KnowledgeSourceConfig;
import com.zalsavan.rag.RetrievalException;

import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The validated options of a JDBC-backed {@link KnowledgeSourceConfig}.
 *
 * @param jdbcUrl           the connection URL; empty when none is given; never carries a credential
 * @param user              the connection user, or empty
 * @param passwordEnv       the name of the environment variable whose value is the connection password; empty when unset
 * @param idColumn          the result column holding the record id
 * @param contentColumn     the result column holding the record content
 * @param titleColumn       the result column holding the record title
 * @param titleSet          whether the caller named a title column
 * @param timeout           how long the database may spend before abandoning the request
 * @param maxRows           the most rows the query may return
 * @param fetchSize         the rows fetched per round trip
 * @param updatedAtColumn   the result column holding the row's revision marker for change detection, or empty when none is set
 */
record JdbcSourceOptions(String jdbcUrl, String user, String passwordEnv, String idColumn,
                         String contentColumn, String titleColumn, boolean titleSet, Duration timeout,
                         int maxRows, int fetchSize, String updatedAtColumn) {

    static final String JDBC_URL = "jdbcUrl";
    static final String USER = "user";
    static final String PASSWORD_ENV = "passwordEnv";
    static final String ID_COLUMN = "idColumn";
    static final String CONTENT_COLUMN = "contentColumn";
    static final String TITLE_COLUMN = "titleColumn";
    static final String TIMEOUT = "timeout";
    static final String MAX_ROWS = "maxRows";
    static final String FETCH_SIZE = "fetchSize";
    static final String UPDATED_AT_COLUMN = "updatedAtColumn";

    /**
     * The allow-list checked first in of; a new option needs its key added here as well as a
     * component and parsing step.
     */
    static final Set<String> KEYS = Set.of(JDBC_URL, USER, PASSWORD_ENV, ID_COLUMN, CONTENT_COLUMN,
            TITLE_COLUMN, TIMEOUT, MAX_ROWS, FETCH_SIZE, UPDATED_AT_COLUMN);

    /**
     * Timeouts are accepted from one second up to MAX_TIMEOUT, and row counts from 1 up to their
     * MAX_ constant; the defaults apply only when the key is absent.
     */
    static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(30);
    static final Duration MAX_TIMEOUT = Duration.ofHours(1);
    static final int DEFAULT_MAX_ROWS = 10_000;
    static final int MAX_MAX_ROWS = 1_000_000;
    static final int DEFAULT_FETCH_SIZE = 500;
    static final int MAX_FETCH_SIZE = 10_000;

    // The short form of a duration: a number followed by s, m or h ("30s"); anything else must be
    // an ISO-8601 duration.
    private static final Pattern SHORT_FORM = Pattern.compile("([0-9]+)([smh])");
    // user:password@host -- URL userinfo, whichever scheme it sits behind.
    private static final Pattern USER_INFO = Pattern.compile("//[^/@?;]*:[^/@?;]*@");
    // An Oracle thin URL's credentials live between "thin:" and the '@' that joins the host --
    // the form USER_INFO's "//" anchor cannot see.
    private static final Pattern ORACLE_CREDENTIALS = Pattern.compile("(?i)thin:[^@/]+/[^@]+@");
    // A password or token carried as a URL parameter rather than as userinfo, after any of the
    // separators drivers use (?, &, ;, :, ( or ,).
    private static final Pattern SECRET_PARAMETER = Pattern.compile(
            "(?i)[?&;:(,][^=?&;:(),]*?(password[0-9]*|passwd|pwd|token|secret|apikey|api_key|secretaccesskey|accountkey|sharedaccesssignature)\\s*=");
    /**
     * Exactly two hex digits are required, so a malformed escape such as "%7" or "%zz" is left as
     * written.
     */
    private static final Pattern PERCENT_ESCAPE = Pattern.compile("%([0-9a-fA-F]{2})");
    /**
     * Checked only when updatedAtColumn is set.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    // The URL is vetted on two readings: as written, and percent-decoded to a fixed point, so that
    // "%70assword=" or a double-encoded secret cannot slip past the literal check.
    private static boolean carriesSecret(String jdbcUrl) {
        return SECRET_PARAMETER.matcher(jdbcUrl).find()
                || USER_INFO.matcher(jdbcUrl).find()
                || ORACLE_CREDENTIALS.matcher(jdbcUrl).find();
    }

    // The URL reduced by decoding every escape until decoding changes nothing. The decoded text is
    // only checked, never connected to or kept.
    private static String decoded(String jdbcUrl) {
        String current = jdbcUrl;
        // previous starts as null, so at least one pass runs. Each escape turns three characters
        // into one, so the string shrinks on every pass that changes it and the loop always ends.
        // "%2570" becomes "%70", then "p", then "p" again, and stops.
        for (String previous = null; !current.equals(previous);) {
            previous = current;
            // quoteReplacement is needed because a decoded '$' or '\' (from "%24" or "%5C") would
            // otherwise be read by replaceAll as a group reference or an escape.
            current = PERCENT_ESCAPE.matcher(previous).replaceAll(escape ->
                    Matcher.quoteReplacement(
                            String.valueOf((char) Integer.parseInt(escape.group(1), 16))));
        }
        return current;
    }

    /**
     * Extracts {@code source}'s options: rejects an unknown key, a URL that is not a {@code jdbc:} URL or
     * that carries a password, a credential without the connection it belongs to, and a malformed column,
     * timeout, row cap or fetch size, each up front and by name. An option that is not given keeps its
     * default.
     *
     * @param source the source being turned into a working record
     * @throws RetrievalException if any option is rejected
     */
    static JdbcSourceOptions of(KnowledgeSourceConfig source) {
        Map<String, String> options = source.options();
        // Keys are checked before any value is read, so a misspelt key fails even when every other
        // option is fine. A key literally named "password" gets an extra hint pointing to
        // passwordEnv.
        for (String key : options.keySet()) {
            if (!KEYS.contains(key)) {
                throw invalid(source, "option '" + key + "' is unknown; the JDBC loader accepts "
                        + new TreeSet<>(KEYS)
                        + ("password".equals(key)
                                ? ", and takes a password only through passwordEnv" : ""));
            }
        }

        String jdbcUrl = text(options, JDBC_URL);
        String user = text(options, USER);
        String passwordEnv = text(options, PASSWORD_ENV);
        // An empty URL is allowed, but then user and passwordEnv must be empty too, because they
        // describe a connection that is not there.
        if (!jdbcUrl.isEmpty()) {
            // The prefix test ignores case, so "JDBC:" passes.
            if (!jdbcUrl.regionMatches(true, 0, "jdbc:", 0, 5)) {
                throw invalid(source, "option " + JDBC_URL + " must start with jdbc:");
            }
            // The raw check and the decoded check complement each other: "?%70assword=x" passes
            // the raw reading but decodes to "?password=x".
            if (carriesSecret(jdbcUrl) || carriesSecret(decoded(jdbcUrl))) {
                throw invalid(source, "option " + JDBC_URL + " carries a password or token; name"
                        + " the environment variable that holds the password in "
                        + PASSWORD_ENV + " instead");
            }
        } else if (!user.isEmpty() || !passwordEnv.isEmpty()) {
            throw invalid(source, "options " + USER + " and " + PASSWORD_ENV
                    + " apply only with " + JDBC_URL);
        }

        String titleColumn = text(options, TITLE_COLUMN);
        // Absent keys fall back to "id" and "content"; a key given with only whitespace is
        // rejected by column rather than defaulted.
        String idColumn = column(source, options, ID_COLUMN, "id");
        String contentColumn = column(source, options, CONTENT_COLUMN, "content");
        // Unlike the other columns, the change marker has no default.
        String updatedAtColumn = options.containsKey(UPDATED_AT_COLUMN)
                ? column(source, options, UPDATED_AT_COLUMN, "") : "";
        // Change detection is on only when updatedAtColumn names a column; otherwise the
        // identifier and overlap checks below are skipped.
        if (!updatedAtColumn.isEmpty()) {
            // With change detection on, the marker and id columns must be bare identifiers.
            for (String column : List.of(updatedAtColumn, idColumn)) {
                // The id column is held to the same rule as the marker here, so "t.id" or "doc id"
                // fails only when updatedAtColumn is set.
                if (!IDENTIFIER.matcher(column).matches()) {
                    throw invalid(source, "column '" + column + "' must be a plain name (a letter or _,"
                            + " then letters, digits and _) when " + UPDATED_AT_COLUMN
                            + " is set; alias it in the query");
                }
            }
            // The marker column must differ from the id, content and title columns.
            String effectiveTitleColumn = titleColumn.isEmpty() ? "title" : titleColumn;
            // The comparison ignores case and uses "title" when no title column was given. For
            // example, updatedAtColumn "Title" with no titleColumn is rejected.
            for (String other : List.of(idColumn, contentColumn, effectiveTitleColumn)) {
                if (updatedAtColumn.equalsIgnoreCase(other)) {
                    throw invalid(source, "option " + UPDATED_AT_COLUMN + " names column '"
                            + updatedAtColumn + "', which is already the id, content or title");
                }
            }
        }
        // Unlike id and content, a blank titleColumn is not rejected: text strips it to empty, so
        // it counts as unset, gets "title" and gives titleSet false.
        return new JdbcSourceOptions(jdbcUrl, user, passwordEnv, idColumn, contentColumn,
                titleColumn.isEmpty() ? "title" : titleColumn, !titleColumn.isEmpty(),
                timeout(source, options),
                count(source, options, MAX_ROWS, DEFAULT_MAX_ROWS, MAX_MAX_ROWS),
                count(source, options, FETCH_SIZE, DEFAULT_FETCH_SIZE, MAX_FETCH_SIZE),
                updatedAtColumn);
    }

    /**
     * The timeout as whole seconds, rounded up.
     */
    int timeoutSeconds() {
        // toSeconds truncates, so any leftover nanoseconds add one. PT1.5S gives 1 + 1 = 2. The
        // cast cannot overflow because timeout caps the value at 3600 seconds.
        long seconds = timeout.toSeconds();
        return (int) (timeout.toNanosPart() == 0 ? seconds : seconds + 1);
    }

    /**
     * An absent key and a whitespace-only value both come back as "".
     */
    private static String text(Map<String, String> options, String key) {
        return options.getOrDefault(key, "").strip();
    }

    private static String column(KnowledgeSourceConfig source, Map<String, String> options,
                                 String key, String fallback) {
        // Presence, not content, decides between the fallback and validation.
        if (!options.containsKey(key)) {
            return fallback;
        }
        String column = text(options, key);
        if (column.isEmpty()) {
            throw invalid(source, "option " + key + " must name a column");
        }
        return column;
    }

    private static Duration timeout(KnowledgeSourceConfig source, Map<String, String> options) {
        if (!options.containsKey(TIMEOUT)) {
            return DEFAULT_TIMEOUT;
        }
        String written = text(options, TIMEOUT);
        Duration timeout;
        try {
            // Lowercasing lets "30S" or "5M" use the short form; the ISO branch parses the text as
            // written.
            Matcher matcher = SHORT_FORM.matcher(written.toLowerCase(Locale.ROOT));
            if (matcher.matches()) {
                // A run of digits too long for a long throws NumberFormatException, and an amount
                // too large for a Duration throws ArithmeticException. Both are caught below and
                // reported as "not a duration".
                long amount = Long.parseLong(matcher.group(1));
                timeout = switch (matcher.group(2)) {
                    case "s" -> Duration.ofSeconds(amount);
                    case "m" -> Duration.ofMinutes(amount);
                    // The pattern allows only s, m or h, so this branch is always hours.
                    default -> Duration.ofHours(amount);
                };
            } else {
                // Anything that is not short form, such as "PT90S" or "90 s", goes to the ISO-8601
                // parser; the latter fails and is reported.
                timeout = Duration.parse(written);
            }
        } catch (DateTimeParseException | ArithmeticException | NumberFormatException failure) {
            throw invalid(source, "option " + TIMEOUT + " '" + written
                    + "' is not a duration: write 30s, 5m, 1h or an ISO-8601 duration such as PT30S");
        }
        // The range is checked after parsing, so "0s", a negative ISO value like "PT-5S" and "61m"
        // are rejected, while "60m" (exactly one hour) passes.
        if (timeout.compareTo(Duration.ofSeconds(1)) < 0 || timeout.compareTo(MAX_TIMEOUT) > 0) {
            throw invalid(source, "option " + TIMEOUT + " '" + written + "' must be from 1s to 1h");
        }
        return timeout;
    }

    private static int count(KnowledgeSourceConfig source, Map<String, String> options,
                             String key, int fallback, int max) {
        if (!options.containsKey(key)) {
            return fallback;
        }
        String written = text(options, key);
        int value;
        try {
            // Text such as "1e3", "10_000" or a value beyond int range fails here rather than at
            // the range check.
            value = Integer.parseInt(written);
        } catch (NumberFormatException failure) {
            throw invalid(source, "option " + key + " '" + written + "' is not a whole number");
        }
        // For example, fetchSize "20000" exceeds MAX_FETCH_SIZE of 10,000 and is rejected, and "0"
        // fails for every count.
        if (value < 1 || value > max) {
            throw invalid(source, "option " + key + " '" + written + "' must be from 1 to " + max);
        }
        return value;
    }

    /**
     * The configuration failure a malformed source becomes.
     *
     * @param source  the source, named in the message
     * @param problem what is wrong
     * @return the failure, for the caller to throw
     */
    static RetrievalException invalid(KnowledgeSourceConfig source, String problem) {
        // Every rejection names the source, so a configuration with several sources shows which
        // one failed.
        return new RetrievalException(RetrievalException.Reason.CONFIGURATION,
                "DATABASE knowledge source '" + source.name() + "': " + problem);
    }

}
