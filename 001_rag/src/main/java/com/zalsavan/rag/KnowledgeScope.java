package com.zalsavan.rag;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * A lifetime for knowledge generations: bindings made in a scope live in its per-scope state,
 * not in the process-wide cache, and are closed with the scope. Work on a scope holds a
 * {@link Lease}; while a thread holds one, the scope is that thread's {@link #current()} scope.
 * Closing the scope refuses new leases and closes its state once the last lease is released.
 */
public final class KnowledgeScope implements AutoCloseable {

    private static final ThreadLocal<KnowledgeScope> CURRENT = new ThreadLocal<>();

    private final Map<Class<?>, Object> states = new ConcurrentHashMap<>();
    private int leases;
    private boolean closed;

    /** The scope whose lease the current thread holds, innermost first. */
    public static Optional<KnowledgeScope> current() {
        return Optional.ofNullable(CURRENT.get());
    }

    /**
     * Keeps the scope open until the lease is closed; leases nest.
     *
     * @throws IllegalStateException when the scope is closed
     */
    public Lease acquire() {
        synchronized (this) {
            if (closed) {
                throw new IllegalStateException("Knowledge scope is closed");
            }
            leases++;
        }
        Lease lease = new Lease(CURRENT.get());
        CURRENT.set(this);
        return lease;
    }

    /** The scope's state of {@code type}, created by {@code factory} on first use. */
    public <T> T state(Class<T> type, Supplier<T> factory) {
        synchronized (this) {
            if (closed && leases == 0) {
                throw new IllegalStateException("Knowledge scope is closed");
            }
        }
        return type.cast(states.computeIfAbsent(type, ignored -> factory.get()));
    }

    /** Closes the scope; its state is closed now, or when the last lease is released. */
    @Override
    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            if (leases > 0) {
                return;
            }
        }
        closeStates();
    }

    private void release() {
        boolean last;
        synchronized (this) {
            last = --leases == 0 && closed;
        }
        if (last) {
            closeStates();
        }
    }

    private void closeStates() {
        RuntimeException problem = null;
        for (Object state : states.values()) {
            try {
                if (state instanceof AutoCloseable closeable) {
                    closeable.close();
                }
            } catch (Exception failure) {
                RuntimeException wrapped = failure instanceof RuntimeException runtime
                        ? runtime : new IllegalStateException("Knowledge scope state failed to close", failure);
                if (problem == null) {
                    problem = wrapped;
                } else {
                    problem.addSuppressed(wrapped);
                }
            }
        }
        states.clear();
        if (problem != null) {
            throw problem;
        }
    }

    /** A hold on the scope; closing it twice releases once. */
    public final class Lease implements AutoCloseable {

        private final KnowledgeScope outer;
        private boolean released;

        private Lease(KnowledgeScope outer) {
            this.outer = outer;
        }

        @Override
        public void close() {
            synchronized (KnowledgeScope.this) {
                if (released) {
                    return;
                }
                released = true;
            }
            if (CURRENT.get() == KnowledgeScope.this) {
                if (outer == null) {
                    CURRENT.remove();
                } else {
                    CURRENT.set(outer);
                }
            }
            release();
        }
    }
}
