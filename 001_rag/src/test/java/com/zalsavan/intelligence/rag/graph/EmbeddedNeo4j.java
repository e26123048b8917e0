package com.zalsavan.intelligence.rag.graph;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.neo4j.configuration.GraphDatabaseInternalSettings;
import org.neo4j.configuration.GraphDatabaseSettings;
import org.neo4j.configuration.connectors.BoltConnector;
import org.neo4j.configuration.connectors.ConnectorPortRegister;
import org.neo4j.configuration.connectors.ConnectorType;
import org.neo4j.configuration.helpers.SocketAddress;
import org.neo4j.dbms.api.DatabaseManagementService;
import org.neo4j.dbms.api.DatabaseManagementServiceBuilder;
import org.neo4j.kernel.internal.GraphDatabaseAPI;

/**
 * An embedded Neo4j DBMS for tests: Bolt on a free loopback port, no authentication, data in a
 * temp directory that {@link #close()} deletes after shutting the DBMS down.
 */
final class EmbeddedNeo4j implements AutoCloseable {

    private final Path home;
    private final DatabaseManagementService dbms;
    private final int port;

    private EmbeddedNeo4j(Path home, DatabaseManagementService dbms, int port) {
        this.home = home;
        this.dbms = dbms;
        this.port = port;
    }

    /** Starts the DBMS; it serves Bolt at {@link #boltUri()} when this returns. */
    static EmbeddedNeo4j start() throws IOException {
        Path home = Files.createTempDirectory("neo4j-test");
        DatabaseManagementService dbms = new DatabaseManagementServiceBuilder(home)
                .setConfig(BoltConnector.enabled, true)
                // Port 0: Bolt binds a free port itself (no probe-then-bind race); read back below.
                .setConfig(BoltConnector.listen_address, new SocketAddress("127.0.0.1", 0))
                .setConfig(GraphDatabaseSettings.auth_enabled, false)
                .setConfig(GraphDatabaseSettings.pagecache_memory, 8L << 20)
                // Internal settings: no usage reports sent out, and no 2 s quiet period per Bolt
                // event loop group on shutdown (10 s in all).
                .setConfig(GraphDatabaseInternalSettings.udc_network_enabled, false)
                .setConfig(GraphDatabaseInternalSettings.netty_server_shutdown_quiet_period, Duration.ZERO)
                .build();
        GraphDatabaseAPI system = (GraphDatabaseAPI) dbms.database(GraphDatabaseSettings.SYSTEM_DATABASE_NAME);
        int port = system.getDependencyResolver().resolveDependency(ConnectorPortRegister.class)
                .getLocalAddress(ConnectorType.BOLT).getPort();
        return new EmbeddedNeo4j(home, dbms, port);
    }

    /** The Bolt URI, e.g. {@code bolt://127.0.0.1:40123}. */
    String boltUri() {
        return "bolt://127.0.0.1:" + port;
    }

    /** The rows of a read query on the default database. */
    List<Map<String, Object>> query(String cypher) {
        return dbms.database(GraphDatabaseSettings.DEFAULT_DATABASE_NAME)
                .executeTransactionally(cypher, Map.of(), result -> result.stream().toList());
    }

    @Override
    public void close() {
        dbms.shutdown();
        try (Stream<Path> files = Files.walk(home)) {
            for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(file);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }
}
