/*
 * Keeps a process-wide registry of JDBC data sources keyed by connection name, which the JDBC
 * loader consults on every read. bind adds an entry and hands back a Binding whose close removes
 * only that exact entry. find is the lookup used during a read. Because all state lives in one
 * static concurrent map, bindings made anywhere in the process are visible to every loader at
 * once.
 */
package com.zalsavan.intelligence.rag.jdbc;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.sql.DataSource;

/**
 * Named JDBC data sources that {@code type = DATABASE} knowledge sources can read.
 * A {@code DATABASE} source names its data source through its {@code connection}.
 *
 * <p>{@link #bind(String, DataSource)} registers a {@link DataSource} under a
 * name and returns a {@link Binding} that removes it again on {@code close()}.
 * Close a binding when its data source is closed, so a later load never resolves
 * to a closed pool. Bindings are {@code ConcurrentMap}-backed, so binding and
 * loading may interleave freely across threads.
 *
 * <p>The binding is resolved again on each read; a connection is borrowed per
 * read from {@link DataSource#getConnection()} and closed once the read finishes.
 * {@link JdbcSourceLoader#load(com.zalsavan.rag.KnowledgeSourceConfig)} and
 * {@link JdbcSourceLoader#refresh(com.zalsavan.rag.KnowledgeSourceConfig,
 * java.lang.String)} look the name up the same way.
 */
public final class JdbcConnections {

    /**
     * Maps a name to a fresh Bound wrapper rather than to the DataSource itself, so a removal can
     * target one specific binding.
     */
    private static final ConcurrentMap<String, Bound> BOUND = new ConcurrentHashMap<>();

    /**
     * Static registry only; never instantiated.
     */
    private JdbcConnections() { }

    /**
     * Binds {@code dataSource} under {@code name} so {@code DATABASE} sources that
     * name it read it.
     *
     * @return a {@link Binding} that removes the name again when closed — close it
     *         when the data source itself is closed so a later load never resolves
     *         to a closed connection
     * @throws IllegalArgumentException if {@code name} is blank or has surrounding
     *         whitespace (names match the source's {@code connection} exactly)
     * @throws IllegalStateException    if the name is already bound — close the
     *         earlier {@link Binding} first
     */
    public static Binding bind(String name, DataSource dataSource) {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(dataSource, "dataSource");
        // A name must match the source's connection exactly. For example, " db" fails because
        // strip() gives "db", which is not equal to the original.
        if (name.isBlank() || !name.equals(name.strip())) {
            throw new IllegalArgumentException("connection name '" + name
                    + "' must not be blank or have surrounding whitespace");
        }
        // A new wrapper per call gives each binding its own identity, even when the same
        // DataSource is bound twice.
        Bound bound = new Bound(dataSource);
        // putIfAbsent makes check-and-insert atomic, so two threads racing on one name cannot both
        // succeed.
        if (BOUND.putIfAbsent(name, bound) != null) {
            throw new IllegalStateException("connection '" + name + "' is already bound; "
                    + "close its binding first");
        }
        // Two-argument remove deletes the entry only while it still maps to this wrapper. If "db"
        // is bound to A, unbound, then bound to B, closing A's binding again leaves B in place.
        return () -> BOUND.remove(name, bound);
    }

    /**
     * The {@link DataSource} bound under {@code connection}, or empty when none is
     * bound there. The empty string binds nothing, so a source without a
     * connection never resolves a data source here.
     */
    static Optional<DataSource> find(String connection) {
        // The empty check runs before the map lookup, so a source with no connection never hits
        // the registry.
        if (connection.isEmpty()) {
            return Optional.empty();
        }
        // Unwraps the Bound; a missing name yields an empty Optional.
        return Optional.ofNullable(BOUND.get(connection)).map(b -> b.dataSource);
    }

    /** Marker type so bindings with equal data sources still unbind independently. */
    private static final class Bound {
        private final DataSource dataSource;

        private Bound(DataSource dataSource) {
            this.dataSource = dataSource;
        }
    }

    /** Removes one named data-source binding. Re-closing a closed binding is a no-op. */
    @FunctionalInterface
    public interface Binding extends AutoCloseable {
        /** Unbinds the name, unless a later {@link #bind bind} replaced this binding. */
        @Override
        void close();
    }
}
