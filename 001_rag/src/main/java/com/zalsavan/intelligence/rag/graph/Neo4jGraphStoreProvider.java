/*
 * Decides whether a Neo4j-backed GraphStore can be opened, and builds and fills it. open reads a
 * URI from a system property or environment variable and asks the connector for a CypherSession.
 * It then takes a corpus snapshot and creates either a scoped store or an unscoped one. Unscoped
 * stores are ingested directly; managed ones go through snapshot.initialize with ingest and clear
 * as callbacks, and are cleared again if ingest throws. ReflectiveNeo4jSession reaches the Neo4j
 * driver only through reflection. It shares one driver per URI and credentials and copies driver
 * records into plain maps.
 */
package com.zalsavan.intelligence.rag.graph;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens the mounted text corpus in Neo4j when a URI is configured and a session can be connected.
 *
 * <p>The Neo4j driver is accessed reflectively, so it is only needed on the runtime classpath.</p>
 */
public final class Neo4jGraphStoreProvider implements GraphStoreProvider {

    public static final String NAME = "neo4j";
    public static final String URI_PROPERTY = "zalsavan.graph.neo4j.uri";
    public static final String URI_ENV = "ZALSAVAN_GRAPH_NEO4J_URI";

    private static final Logger logger = LoggerFactory.getLogger(Neo4jGraphStoreProvider.class);

    /**
     * Maps a URI to a session. The package-private constructor lets another session source replace
     * the reflective driver.
     */
    private final Function<String, Neo4jGraphStore.CypherSession> connector;

    public Neo4jGraphStoreProvider() {
        this(ReflectiveNeo4jSession::connect);
    }

    Neo4jGraphStoreProvider(Function<String, Neo4jGraphStore.CypherSession> connector) {
        this.connector = Objects.requireNonNull(connector, "connector");
    }

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public Optional<GraphStore> open(Request request) {
        // With no URI configured, the provider reports no store instead of failing.
        String uri = configuredUri();
        if (uri == null) {
            return Optional.empty();
        }
        Neo4jGraphStore.CypherSession session;
        try {
            session = connector.apply(uri);
        } catch (RuntimeException error) {
            logger.warn("Neo4j GraphStoreProvider is configured but the driver is unavailable");
            return Optional.empty();
        }
        FileGraphCorpus.Snapshot snapshot = FileGraphCorpus.snapshot(request);
        // A managed snapshot gives a store restricted to the namespace derived from the request's
        // source names. Otherwise the store is unscoped and also reads data that has no scope.
        Neo4jGraphStore store = snapshot.managed()
                ? new Neo4jGraphStore(session, NAME, snapshot.namespace(request.sourceNames()))
                : new Neo4jGraphStore(session, NAME);
        try {
            // The unscoped store ingests on every open; because ingest MERGEs on id and scope,
            // reopening updates the same nodes rather than duplicating them.
            if (!snapshot.managed()) {
                if (!snapshot.documents().isEmpty()) {
                    store.ingest(snapshot.documents());
                }
            } else if (!snapshot.initialize(() -> {
                if (!snapshot.documents().isEmpty()) {
                    store.ingest(snapshot.documents());
                }
            }, store::clear)) {
                return Optional.empty();
            }
        } catch (RuntimeException failure) {
            // Partial data of a managed scope is deleted before the failure is rethrown. A failing
            // cleanup is attached as a suppressed exception, so the original error stays primary.
            if (snapshot.managed()) {
                try {
                    store.clear();
                } catch (RuntimeException cleanupFailure) {
                    failure.addSuppressed(cleanupFailure);
                }
            }
            throw failure;
        }
        return Optional.of(store);
    }

    static String configuredUri() {
        // The system property takes precedence over the environment variable, and both are
        // stripped.
        String property = System.getProperty(URI_PROPERTY);
        if (property != null && !property.isBlank()) {
            return property.strip();
        }
        String env = System.getenv(URI_ENV);
        return env == null || env.isBlank() ? null : env.strip();
    }

    /** Runtime reflection wrapper: only constructed when a Neo4j driver is present and configured. */
    static final class ReflectiveNeo4jSession implements Neo4jGraphStore.CypherSession {

        /**
         * One driver per URI, user and password, shared by every session opened on them, since a
         * driver holds a connection pool and its threads for as long as it is open.
         */
        private static final Map<List<String>, Object> DRIVERS = new HashMap<>();

        private final Object session;
        private final Method run;
        private final Method runWithParams;

        private ReflectiveNeo4jSession(Object session, Method run,
                                       Method runWithParams) {
            this.session = session;
            this.run = run;
            this.runWithParams = runWithParams;
        }

        /**
         * The method is synchronized because DRIVERS is a plain HashMap that is only read and
         * written here. Every call opens a new session, even when the driver is reused.
         */
        static synchronized ReflectiveNeo4jSession connect(String uri) {
            try {
                Class<?> graphDatabase = Class.forName("org.neo4j.driver.GraphDatabase");
                Class<?> authTokens = Class.forName("org.neo4j.driver.AuthTokens");
                Class<?> sessionClass = Class.forName("org.neo4j.driver.Session");
                Class<?> values = Class.forName("org.neo4j.driver.Values");
                // For credentials, the environment variable is checked before the system property,
                // which is the reverse of the URI lookup; the user defaults to "neo4j" and the
                // password to empty.
                String user = firstNonBlank(System.getenv("ZALSAVAN_GRAPH_NEO4J_USER"),
                        System.getProperty("zalsavan.graph.neo4j.user"), "neo4j");
                String password = firstNonBlank(System.getenv("ZALSAVAN_GRAPH_NEO4J_PASSWORD"),
                        System.getProperty("zalsavan.graph.neo4j.password"), "");
                // An empty password selects AuthTokens.none(), so the user name then plays no part
                // in authentication.
                Object auth = password.isEmpty()
                        ? authTokens.getMethod("none").invoke(null)
                        : authTokens.getMethod("basic", String.class, String.class)
                        .invoke(null, user, password);
                // The password is part of the key, so changed credentials for the same URI open a
                // separate driver.
                List<String> driverKey = List.of(uri, user, password);
                Object driver = DRIVERS.get(driverKey);
                if (driver == null) {
                    driver = graphDatabase.getMethod("driver", String.class,
                            Class.forName("org.neo4j.driver.AuthToken"))
                            .invoke(null, uri, auth);
                    DRIVERS.put(driverKey, driver);
                }
                Object session = driver.getClass().getMethod("session").invoke(driver);
                Method run = sessionClass.getMethod("run", String.class);
                Method runWithParams = sessionClass.getMethod("run",
                        String.class, Class.forName("org.neo4j.driver.Value"));
                // The lookup result is discarded. It only makes a missing Values.value(Map) fail
                // here, at connect time, rather than on the first query.
                values.getMethod("value", Map.class);
                return new ReflectiveNeo4jSession(session, run, runWithParams);
            } catch (ReflectiveOperationException error) {
                throw new GraphCapabilityException(
                        "Neo4j driver is not on the classpath", error);
            }
        }

        @Override
        public List<Map<String, Object>> run(String cypher, Map<String, Object> parameters) {
            try {
                Object result;
                // The single-argument run is used when there is nothing to bind; otherwise the map
                // is converted into a driver Value first.
                if (parameters == null || parameters.isEmpty()) {
                    result = run.invoke(session, cypher);
                } else {
                    Class<?> values = Class.forName("org.neo4j.driver.Values");
                    Object value = values.getMethod("value", Map.class)
                            .invoke(null, parameters);
                    result = runWithParams.invoke(session, cypher, value);
                }
                return rowsFromDriverResult(result);
            } catch (ReflectiveOperationException | ClassCastException error) {
                throw new GraphCapabilityException("Neo4j query failed", error);
            }
        }

        @SuppressWarnings("unchecked")
        static ReflectiveNeo4jSession wrap(Object session, Method run,
                                            Method runWithParams) {
            return new ReflectiveNeo4jSession(session, run, runWithParams);
        }

        /**
         * Reads driver records reflectively, whether the result is Iterator- or Iterable-shaped or
         * exposes a {@code list()} method.
         */
        @SuppressWarnings("unchecked")
        static List<Map<String, Object>> rowsFromDriverResult(Object result)
                throws ReflectiveOperationException {
            if (result == null) {
                return List.of();
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            // Each record's asMap result is copied into a LinkedHashMap, so the rows handed back
            // are independent of driver objects.
            for (Object record : iterateRecords(result)) {
                Map<String, Object> raw = (Map<String, Object>)
                        record.getClass().getMethod("asMap").invoke(record);
                rows.add(new LinkedHashMap<>(raw));
            }
            return rows;
        }

        @SuppressWarnings("unchecked")
        static Iterable<Object> iterateRecords(Object result) throws ReflectiveOperationException {
            // Checks are tried in order: Iterator, then Iterable, then a list() method. The
            // Iterator case wraps the same iterator and so can be traversed only once.
            if (result instanceof Iterator<?> iterator) {
                return () -> (Iterator<Object>) iterator;
            }
            if (result instanceof Iterable<?> iterable) {
                return () -> (Iterator<Object>) iterable.iterator();
            }
            try {
                Object listed = result.getClass().getMethod("list").invoke(result);
                if (listed instanceof Iterable<?> listedIterable) {
                    return () -> (Iterator<Object>) listedIterable.iterator();
                }
            } catch (NoSuchMethodException ignored) {
                // fall through to the explicit error below
            }
            throw new GraphCapabilityException(
                    "Neo4j query result is neither Iterator nor Iterable");
        }

        /**
         * Returns the first non-blank value, stripped, or an empty string when every value is null
         * or blank.
         */
        static String firstNonBlank(String... values) {
            for (String value : values) {
                if (value != null && !value.isBlank()) {
                    return value.strip();
                }
            }
            return "";
        }
    }
}
