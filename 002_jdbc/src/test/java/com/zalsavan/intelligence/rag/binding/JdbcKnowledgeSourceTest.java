/*
 * Drives the DATABASE knowledge-source loader over in-memory H2 databases. The tests cover rows
 * turning into documents, a connection bound by name overriding URL options, watermark refreshes
 * that read only rows stamped after a cursor, sequential reading in query order, and an action's
 * retrieval refreshing on a clock the test moves. Each test creates a database under its own name
 * with the same three faq rows, binds it under a connection name in try-with-resources, and
 * invalidates the role's RoleRagBinding in finally, so no cached binding leaks into later tests.
 * Queries alias body AS content, which becomes document text, while other selected columns become
 * metadata.
 */
package com.zalsavan.intelligence.rag.binding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalsavan.actions.ActionDiscovery;
import com.zalsavan.annotations.ActionSpec;
import com.zalsavan.annotations.Knowledge;
import com.zalsavan.annotations.RoleSpec;
import com.zalsavan.annotations.Search;
import com.zalsavan.intelligence.rag.RAGContext;
import com.zalsavan.intelligence.rag.RAGStrategy;
import com.zalsavan.intelligence.rag.RetrievedDocument;
import com.zalsavan.intelligence.rag.jdbc.JdbcConnections;
import com.zalsavan.intelligence.rag.jdbc.JdbcSourceLoader;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.metadata.ActionMetadata;
import com.zalsavan.rag.ChunkContext;
import com.zalsavan.rag.DocumentFormat;
import com.zalsavan.rag.KnowledgeDeclarations;
import com.zalsavan.rag.KnowledgeSourceConfig;
import com.zalsavan.rag.KnowledgeUnit;
import com.zalsavan.rag.RetrievalException;
import com.zalsavan.rag.RetrievalSpi;
import com.zalsavan.roles.Role;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** DATABASE knowledge sources over in-process H2 databases, read through plain JDBC. */
class JdbcKnowledgeSourceTest {

    /**
     * The loader is looked up by source type. The first test checks that it is JdbcSourceLoader,
     * and the refresh test casts it to RefreshableSourceLoader.
     */
    static final SourceLoader LOADER = SourceLoaderRegistry.find(Knowledge.Type.DATABASE).orElseThrow();
    /**
     * ORDER BY id fixes the document order that the id assertions compare.
     */
    static final String QUERY = "SELECT id, body AS content, title, topic FROM faq ORDER BY id";
    /**
     * Selects updated_at, the column that the updatedAtColumn option names as the watermark, and
     * has no ORDER BY.
     */
    static final String STAMPED = "SELECT id, body AS content, title, updated_at FROM faq";

    @RoleSpec(knowledge = @Knowledge(name = "faq", type = Knowledge.Type.DATABASE, connection = "help",
            query = QUERY))
    static class HelpDesk {
    }

    /**
     * PT1H is an ISO-8601 duration of one hour.
     */
    @RoleSpec(knowledge = @Knowledge(name = "notes", type = Knowledge.Type.DATABASE, connection = "notes",
            query = STAMPED, options = "updatedAtColumn=updated_at", refresh = "PT1H"))
    static class NoteTaker {
    }

    /**
     * The descending order is what the sequential test expects back: rows 3, 2, then 1.
     */
    @RoleSpec(knowledge = @Knowledge(name = "queue", type = Knowledge.Type.DATABASE, use = Knowledge.Use.SEQUENTIAL,
            connection = "queue", query = "SELECT id, body AS content FROM faq ORDER BY id DESC"))
    static class Reader {
    }

    /**
     * Pairs SEQUENTIAL with a refresh interval, a combination the sequential test expects
     * forTarget to refuse.
     */
    @RoleSpec(knowledge = @Knowledge(name = "queue", type = Knowledge.Type.DATABASE, use = Knowledge.Use.SEQUENTIAL,
            connection = "queue", query = "SELECT id, body AS content FROM faq", refresh = "PT1M"))
    static class RefreshingReader {
    }

    /**
     * A refresh interval of one second; the agent test moves its clock two seconds to make a
     * refresh due.
     */
    @RoleSpec(knowledge = @Knowledge(name = "faq", type = Knowledge.Type.DATABASE, connection = "agent",
            query = STAMPED, options = "updatedAtColumn=updated_at", refresh = "PT1S"))
    @Search(strategy = Search.Strategy.KEYWORD)
    static class Agent implements Role {
        public Identity getIdentity() {
            return () -> "agent";
        }

        public LLMClient getLLM() {
            return null;
        }

        @ActionSpec(knowledge = @Knowledge(name = "faq"))
        public String answer(String question) {
            return question;
        }

        /**
         * DIRECT use on a DATABASE source; the agent test expects enforce to refuse it.
         */
        @ActionSpec(knowledge = @Knowledge(name = "faq", use = Knowledge.Use.DIRECT))
        public String brief(String question) {
            return question;
        }
    }

    /**
     * A FILE source that sets refresh, used to show the refreshing-loader check naming it when the
     * loader it gets is the JDBC one.
     */
    @RoleSpec(knowledge = @Knowledge(name = "docs", type = Knowledge.Type.FILE, path = "docs", refresh = "PT1M"))
    static class Librarian {
    }

    static String url(String database) {
        // In H2, DB_CLOSE_DELAY=-1 keeps an in-memory database alive after its last connection
        // closes, and DATABASE_TO_LOWER folds unquoted identifiers to lower case.
        return "jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE";
    }

    /** A new in-memory database whose table faq holds three rows stamped Jan 1, 2 and 3. */
    static JdbcDataSource database(String name, String password) throws SQLException {
        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL(url(name));
        dataSource.setUser("sa");
        dataSource.setPassword(password);
        // Because named databases outlive their connections, each name may be created only once
        // per run, or CREATE TABLE fails; every test uses its own names.
        execute(dataSource, "CREATE TABLE faq(id INT PRIMARY KEY, title VARCHAR(40), body VARCHAR(200),"
                + " topic VARCHAR(20), updated_at TIMESTAMP)");
        // Fifteen placeholders, five per row in column order: id, title, body, topic and
        // updated_at.
        execute(dataSource, "INSERT INTO faq VALUES (?, ?, ?, ?, ?), (?, ?, ?, ?, ?), (?, ?, ?, ?, ?)",
                1, "Refunds", "refunds take five days", "billing", day(1),
                2, "Shipping", "parcels ship from Lyon", "logistics", day(2),
                3, "Returns", "returns need a receipt", "billing", day(3));
        return dataSource;
    }

    static LocalDateTime day(int day) {
        // Midnight of the given day. The refresh cursor is derived from the latest such stamp.
        return LocalDateTime.of(2024, 1, day, 0, 0);
    }

    static void execute(DataSource dataSource, String sql, Object... values) throws SQLException {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameter indexes start at 1.
                statement.setObject(i + 1, values[i]);
            }
            statement.executeUpdate();
        }
    }

    static KnowledgeSourceConfig source(String connection, String query, Map<String, String> options) {
        // A source named "crm" of type DATABASE over the given connection name and query, with the
        // trailing map as its options and the other arguments left empty or at defaults.
        return new KnowledgeSourceConfig("crm", Knowledge.Type.DATABASE, DocumentFormat.AUTO, "", connection, query,
                true, List.of(), List.of(), KnowledgeUnit.AUTO, ChunkContext.NONE, "", "", Optional.empty(), options);
    }

    @Test
    void rowsBecomeDocumentsWithTitleAndMetadataAndAKeywordSearchFindsThem() throws SQLException {
        assertInstanceOf(JdbcSourceLoader.class, LOADER);
        KnowledgeSourceConfig faq = KnowledgeDeclarations.declared(HelpDesk.class).getFirst().source();
        try (var bound = JdbcConnections.bind("help", database("help", ""))) {
            List<SourceLoader.LoadedDocument> rows = LOADER.load(faq);
            assertEquals(List.of("faq#1", "faq#2", "faq#3"), rows.stream().map(SourceLoader.LoadedDocument::id).toList());
            // The document id joins the source name and the row id, its text is the content
            // column, and its origin joins the connection name and the row id.
            assertEquals(new SourceLoader.LoadedDocument("faq#1", "refunds take five days", "help#1"), rows.getFirst());
            // Title and topic become metadata, while the id and content columns do not.
            assertEquals(Map.of("title", "Refunds", "topic", "billing"), LOADER.metadata(faq, rows.getFirst()));

            // Only row 3's body contains "receipt", so it is the top keyword hit.
            RetrievedDocument hit = RoleRagBinding.forRole(HelpDesk.class).strategyFor(Search.Strategy.KEYWORD)
                    .retrieve("receipt", new RAGContext(3)).getFirst();
            assertEquals("returns need a receipt", hit.content());
            assertEquals("faq#3", hit.metadata().get("entryId"));
            assertEquals("Returns", hit.metadata().get("title"));
        } finally {
            RoleRagBinding.invalidate(HelpDesk.class);
        }
    }

    @Test
    void aBoundConnectionWinsOverTheJdbcUrlWhosePasswordComesFromTheNamedVariable() throws SQLException {
        // PATH serves as the password variable because it is set in any environment. The database
        // is created with its value as password, so the URL route can log in only if passwordEnv
        // is read.
        database("crm_url", System.getenv("PATH"));
        Map<String, String> byUrl = Map.of("jdbcUrl", url("crm_url"), "user", "sa", "passwordEnv", "PATH");
        assertEquals("refunds take five days", LOADER.load(source("", QUERY, byUrl)).getFirst().content());

        JdbcDataSource other = database("crm_bound", "");
        // The changed body shows which of the two databases answered.
        execute(other, "UPDATE faq SET body = ? WHERE id = 1", "bound row");
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        try (var bound = JdbcConnections.bind("crm", other)) {
            // Standard error is captured so the warning about ignored options can be checked, and
            // it is restored in finally.
            System.setErr(new PrintStream(log, true));
            SourceLoader.LoadedDocument row = LOADER.load(source("crm", QUERY, byUrl)).getFirst();
            assertEquals("bound row", row.content());
            // The origin carries the bound connection's name, not anything from the URL.
            assertEquals("crm#1", row.origin());
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("bound to connection 'crm', so options [jdbcUrl, user, passwordEnv] are ignored"),
                log::toString);
    }

    @Test
    void aRefreshReadsOnlyRowsChangedSinceTheWatermarkAndSyncShowsChangesAndDeletions() throws SQLException {
        RefreshableSourceLoader loader = (RefreshableSourceLoader) LOADER;
        KnowledgeSourceConfig notes = KnowledgeDeclarations.declared(NoteTaker.class).getFirst().source();
        JdbcDataSource database = database("notes", "");
        try (var bound = JdbcConnections.bind("notes", database)) {
            // A null cursor asks for a full read, which reports itself complete.
            RefreshableSourceLoader.Refreshed first = loader.refresh(notes, null);
            assertTrue(first.complete());
            // The cursor is the latest updated_at, row 3's midnight, taken as an Instant in the
            // system zone.
            assertEquals(day(3).atZone(ZoneId.systemDefault()).toInstant().toString(), first.cursor());
            // Builds and caches the binding from the first full load, so the later sync has a
            // state to compare against.
            RoleRagBinding.forRole(NoteTaker.class);

            execute(database, "UPDATE faq SET body = ?, updated_at = ? WHERE id = 2", "parcels ship from Oslo", day(4));
            execute(database, "DELETE FROM faq WHERE id = 3");
            // Row 2 now carries a stamp after the cursor, and row 3 is gone. The delta holds only
            // row 2, while currentIds lists every id still present, so row 3's deletion shows by
            // its absence.
            RefreshableSourceLoader.Refreshed delta = loader.refresh(notes, first.cursor());
            assertFalse(delta.complete());
            assertEquals(List.of("parcels ship from Oslo"), delta.documents().stream()
                    .map(SourceLoader.LoadedDocument::content).toList());
            assertEquals(Set.of("notes#1", "notes#2"), delta.currentIds());

            assertEquals(List.of("notes"), RoleRagBinding.sync(NoteTaker.class).changed());
            RoleRagBinding binding = RoleRagBinding.forRole(NoteTaker.class);
            // Two documents remain: row 1 unchanged and row 2 replaced, with row 3 removed.
            assertEquals(2, binding.documentCount());
            RAGStrategy keyword = binding.strategyFor(Search.Strategy.KEYWORD);
            assertEquals(List.of("parcels ship from Oslo"), keyword.retrieve("parcels", new RAGContext(3)).stream()
                    .map(RetrievedDocument::content).toList());
            // "receipt" appeared only in the deleted row 3, so nothing is found.
            assertEquals(List.of(), keyword.retrieve("receipt", new RAGContext(3)));
        } finally {
            RoleRagBinding.invalidate(NoteTaker.class);
        }
    }

    @Test
    void aSequentialDatabaseSourceHandsOutRowsInQueryOrderUnlessItRefreshes() throws SQLException {
        try (var bound = JdbcConnections.bind("queue", database("queue", ""))) {
            SequentialUnitReader reader = SequentialUnitReader.forTarget(new Reader(), "queue");
            List<String> read = new ArrayList<>();
            // next() returns an empty Optional once the rows run out, which ends the loop.
            for (var unit = reader.next(); unit.isPresent(); unit = reader.next()) {
                read.add(unit.get().content());
            }
            assertEquals(List.of("returns need a receipt", "parcels ship from Lyon", "refunds take five days"), read);
            assertTrue(reader.isExhausted());

            RetrievalException refused = assertThrows(RetrievalException.class,
                    () -> SequentialUnitReader.forTarget(new RefreshingReader(), "queue"));
            assertEquals(RetrievalException.Reason.CONFIGURATION, refused.reason());
            assertTrue(refused.getMessage().contains("a SEQUENTIAL DATABASE source reads its rows once"));
        } finally {
            RoleRagBinding.invalidate(Reader.class);
            RoleRagBinding.invalidate(RefreshingReader.class);
        }
    }

    /** A clock the test moves past a refresh interval instead of sleeping. */
    static final class MovableClock extends Clock {
        /**
         * A fixed start instant; only the test moves now, and the refresh interval is measured
         * against it.
         */
        Instant now = Instant.parse("2030-01-01T00:00:00Z");

        public ZoneId getZone() {
            return ZoneOffset.UTC;
        }

        public Clock withZone(ZoneId zone) {
            return this;
        }

        public Instant instant() {
            return now;
        }
    }

    @Test
    void anActionSearchingADatabaseSourceGetsItsRowsAndTheDueRefreshReadsOnlyChangedRows() throws SQLException {
        // The RetrievalSpi provider on a clock the test moves; the binding refreshes by that clock.
        MovableClock clock = new MovableClock();
        // The clock handed to the SPI is what decides whether a source's refresh is due.
        RetrievalSpi spi = new DefaultRetrievalSpi(RerankerRegistry.discover(), QueryExpanderRegistry.discover(), clock);
        Map<String, ActionMetadata> actions = new HashMap<>();
        // Actions are keyed by method name so each enforce call can pick one.
        ActionDiscovery.discoverActions(Agent.class).getActions().forEach(action -> actions.put(action.getName(), action));
        JdbcDataSource database = database("agent", "");
        try (var bound = JdbcConnections.bind("agent", database)) {
            spi.validateConfiguration(Agent.class); // the JDBC loader refreshes; only FILE needs the bundled one
            RetrievalException fileLoader = assertThrows(RetrievalException.class, () -> DefaultRetrievalSpi
                    .requireRefreshingLoaders(Librarian.class, List.of(), type -> Optional.of(LOADER)));
            assertTrue(fileLoader.getMessage().contains("'docs' sets refresh"), fileLoader::getMessage);
            Map<String, Object> context = new HashMap<>();
            // enforce writes the retrieved text into the context under _rag_context. Only row 2
            // mentions parcels.
            spi.enforce(actions.get("answer"), new Agent(), Map.of("question", "parcels"), context);
            assertEquals("parcels ship from Lyon", context.get("_rag_context"));

            execute(database, "UPDATE faq SET body = ?, updated_at = ? WHERE id = 2", "parcels ship from Oslo", day(4));
            // Row 1's text changes, but its stamp stays before the cursor, so a watermark refresh
            // will not see it.
            execute(database, "UPDATE faq SET body = ? WHERE id = 1", "refunds take nine days"); // stamp kept
            // The new row is stamped after the cursor, so the refresh picks it up.
            execute(database, "INSERT INTO faq VALUES (?, ?, ?, ?, ?)", 4, "Invoices", "invoices are due in 30 days",
                    "billing", day(5));
            clock.now = clock.now.plusSeconds(2); // past the 1 s refresh interval
            spi.enforce(actions.get("answer"), new Agent(), Map.of("question", "parcels"), context);
            assertEquals("parcels ship from Oslo", context.get("_rag_context"));
            spi.enforce(actions.get("answer"), new Agent(), Map.of("question", "refunds"), context);
            // The old text comes back because row 1 kept its stamp.
            assertEquals("refunds take five days", context.get("_rag_context"));
            spi.enforce(actions.get("answer"), new Agent(), Map.of("question", "invoices"), context);
            // Row 4 reaches the index through the same refresh that replaced row 2.
            assertEquals("invoices are due in 30 days", context.get("_rag_context"));

            // DIRECT gives whole FILE or URL documents only; a DATABASE source is refused.
            RetrievalException direct = assertThrows(RetrievalException.class, () -> spi.enforce(
                    actions.get("brief"), new Agent(), Map.of("question", "parcels"), new HashMap<>()));
            assertEquals(RetrievalException.Reason.CONFIGURATION, direct.reason());
        } finally {
            RoleRagBinding.invalidate(Agent.class);
        }
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "DELETE FROM faq                      |                                   | a SELECT or WITH statement",
            "SELECT id FROM faq; DROP TABLE faq   |                                   | it contains ;",
            "SELECT id FROM faq                   | colour=red                        | option 'colour' is unknown",
            "SELECT id FROM faq                   | jdbcUrl=jdbc:h2:mem:x;PASSWORD=pw | carries a password",
            "SELECT id FROM faq                   | timeout=2h                        | must be from 1s to 1h",
            "SELECT id FROM faq                   | maxRows=0                         | must be from 1 to 1000000"})
    void aMalformedSourceIsAConfigurationFault(String query, String option, String problem) {
        // An empty CSV column arrives as null, which means no options. Otherwise the option is
        // split at the first '=', so a value may itself hold '=', as the jdbcUrl case with
        // PASSWORD does.
        Map<String, String> options = option == null ? Map.of()
                : Map.of(option.substring(0, option.indexOf('=')), option.substring(option.indexOf('=') + 1));
        RetrievalException refused = assertThrows(RetrievalException.class,
                () -> LOADER.load(source("crm", query, options)));
        assertEquals(RetrievalException.Reason.CONFIGURATION, refused.reason());
        // Each row's last column is a phrase the refusal message must contain.
        assertTrue(refused.getMessage().contains(problem), refused::getMessage);
    }
}
